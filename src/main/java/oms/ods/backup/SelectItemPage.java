/*
 * Wizard page that shows a backup list as a three-level checkbox tree: an "all" root, one node per
 * list item, and one node per item entry. BuildList fills the tree, the selection listener keeps
 * parent and child checks consistent, and GetSelectedList prunes the list down to the checked
 * nodes. The page counts as complete only while the root is checked.
 */
package oms.ods.backup;

import oms.bru.services.BackupList;
import oms.bru.services.BackupListItem;
import oms.bru.services.BackupListItemEntry;
import oms.ods.language.LanguageManager;

import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.TreeEvent;
import org.eclipse.swt.events.TreeListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;

public class SelectItemPage extends WizardPage {

	private Tree tree ;
	private TreeItem root ;
	private Composite mParent ;
	
	public SelectItemPage() {
		super("wizardPage");
		setTitle(LanguageManager.SelectItemPage_Select);
		setDescription(LanguageManager.WorkingPage_SelectAtleast1);
	}

	public void createControl(Composite parent) {
		mParent = parent;
		setPageComplete(false);
		Composite container = new Composite(parent, SWT.NULL);
		setControl(container);
		
	    tree = new Tree(container , SWT.CHECK );

	    tree.setHeaderVisible(true);  
	    tree.setLinesVisible(true);  

	    TreeColumn column = new TreeColumn(tree, SWT.LEFT);
	    column.setText(LanguageManager.SelectItemPage_ID); 
	    column.setWidth(100);  
	    
	    column = new TreeColumn(tree, SWT.LEFT);  
	    column.setText(LanguageManager.SelectItemPage_Name); 
	    column.setWidth(200);  
	    
	    column = new TreeColumn(tree, SWT.LEFT);  
	    column.setText(LanguageManager.SelectItemPage_Description); 
	    column.setWidth(200);  
		
		tree.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Only checkbox toggles are handled; selecting a row without changing its box does
				// nothing.
				if( e.detail == SWT.CHECK )
				{
					TreeItem item = (TreeItem)e.item;
					// Pushes the new state down two levels, which is deep enough to reach entries
					// when the root is toggled.
					for(TreeItem subit:item.getItems())
					{
						subit.setChecked(item.getChecked());
						for(TreeItem subsubit:subit.getItems())
						{
							subsubit.setChecked(subit.getChecked());
						}
					}
					
					// Then pulls the state up: a parent is checked when any child is. Checking one
					// entry under an unchecked item checks that item and the root. Unchecking the
					// last checked entry unchecks the item, and also the root if no other item is
					// checked.
					TreeItem parent = item.getParentItem();
					if(parent!=null)
					{
						boolean pcheck = false;
						for(TreeItem subit:parent.getItems())
						{
							pcheck |= subit.getChecked();
						}
						parent.setChecked(pcheck);
						
						TreeItem pparent = parent.getParentItem();
						if(pparent != null )
						{
							boolean ppcheck = false;
							for(TreeItem subit:pparent.getItems())
							{
								ppcheck |= subit.getChecked();
							}
							pparent.setChecked(ppcheck);
						}
					}
					
					setPageComplete(root.getChecked());
				}
			}
		});
		tree.addTreeListener(new TreeListener() { 
            @Override  
            public void treeCollapsed(TreeEvent arg0) {  

            }  
  
            @Override  
            public void treeExpanded(TreeEvent arg0) {  

            }  
        });
		// The container has no layout, so the tree is given fixed bounds.
		tree.setBounds(10, 10, 562, 283);
	}

	public void BuildList(BackupList list)
	{
		if(list == null )
		{
			// A null list leaves the tree unchanged and only updates the description; error 211
			// from the wizard's Backuper selects the busy message.
			if( 211 == ((BackupWizard)getWizard()).Backuper.getLastError() )
				setDescription(LanguageManager.WorkingPage_SERVICE_BUSY);
			else
				setDescription(LanguageManager.SelectItemPage_getbackupListfailed);
			return ;
		}
		tree.removeAll();
		tree.clearAll(true);
		// Each node keeps its model object as data, so GetSelectedList can map checks back to the
		// model. New nodes start unchecked, so the page stays incomplete until the user checks
		// one.
		root = new TreeItem(tree, SWT.NONE,0);  
		root.setText(LanguageManager.SelectItemPage_ALL);
		root.setData(list);
		for (BackupListItem item : list.listItem) {
			TreeItem ti = new TreeItem(root, SWT.NONE);  
			ti.setText(new String[]{item.id,item.name,item.description});
			ti.setData(item);
			for (BackupListItemEntry entry : item.listItemEntry) {
				TreeItem subti = new TreeItem(ti, SWT.NONE);  
				subti.setText(new String[]{entry.id,entry.name,entry.description});
				subti.setData(entry);
			}
		}
		root.setExpanded(true);
	}
	
	/**
	 * Returns null when the root is unchecked. Otherwise it removes unchecked items, and unchecked
	 * entries of checked items, from the BackupList stored on the root, and returns that same
	 * object, changed in place.
	 */
	public BackupList GetSelectedList()
	{
		if( root.getChecked() )
		{
			BackupList list = (BackupList)root.getData();
			for(TreeItem item:root.getItems())
			{	
				BackupListItem li = (BackupListItem)item.getData();
				if( item.getChecked() )
				{
					for(TreeItem subitem:item.getItems())
					{
						BackupListItemEntry entry = (BackupListItemEntry)subitem.getData();
						if( !subitem.getChecked() ){
							li.listItemEntry.remove(entry);
						}
					}
				}		
				else			
					list.listItem.remove(li);		
			}
			return list;
		}
		return null;
		
	}
		
	/**
	 * Asks the wizard which page comes before this one, instead of relying on the previous page
	 * WizardPage remembers.
	 */
	public IWizardPage getPreviousPage() {
		return getWizard().getPreviousPage(this);
	}
}
