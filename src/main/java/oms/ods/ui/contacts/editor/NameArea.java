/*
 * Provides the contact editor's name section: first-name, last-name and read-only display-name
 * fields, plus an optional "blocked" checkbox. The global name order decides whether the
 * first-name or last-name row comes first. It also decides how the display name is built whenever
 * either name field loses focus. The getters trim the text and return null for blank fields. The
 * blocked accessors fall back to false, or do nothing, when the checkbox was not created.
 */
package oms.ods.ui.contacts.editor;

import oms.ods.GlobalSettings;
import oms.ods.language.LanguageManager;
import oms.util.StringUtil;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class NameArea extends Composite {
	private Text lastNameText;
	private Text firstNameText;
	private Text displayNameText;
	private Button blockButton;
	
	public NameArea(Composite parent, int style) {
		super(parent, style);
		initialize();
	}
	
	private void initialize() {
		GridLayout gridLayout = new GridLayout();
		gridLayout.marginLeft = 25;
		gridLayout.horizontalSpacing = 40;
		// Each name row fills three cells: a label, a 200-pixel text field, and an empty filler
		// label that completes the row.
		gridLayout.numColumns = 3;
		gridLayout.makeColumnsEqualWidth = false;
		this.setLayout(gridLayout);
		Label firstNameLabel;
		Label lastNameLabel;
		switch(GlobalSettings.getNameOrder())   {
		case GlobalSettings.NAME_ORDER_FIRST_NAME_FIRST://first->last
			firstNameLabel = new Label(this, SWT.LEFT);
			firstNameLabel.setText(LanguageManager.CONTACT_EDITOR_FIRSTNAME);
			firstNameText = new Text(this, SWT.BORDER);
			GridData gridData = new GridData();
			gridData.widthHint = 200;
			firstNameText.setLayoutData(gridData);
			new Label(this, SWT.NONE);
			lastNameLabel = new Label(this, SWT.NONE);
			lastNameLabel.setText(LanguageManager.CONTACT_EDITOR_LASTNAME);
			lastNameText = new Text(this, SWT.BORDER);
			GridData gridData1 = new GridData();
			gridData1.widthHint = 200;
			lastNameText.setLayoutData(gridData1);
			new Label(this, SWT.NONE);
			break;
		case GlobalSettings.NAME_ORDER_LAST_NAME_FIRST://last->first
			lastNameLabel = new Label(this, SWT.NONE);
			lastNameLabel.setText(LanguageManager.CONTACT_EDITOR_LASTNAME);
			lastNameText = new Text(this, SWT.BORDER);
			gridData = new GridData();
			gridData.widthHint = 200;
			lastNameText.setLayoutData(gridData);
			new Label(this, SWT.NONE);
			firstNameLabel = new Label(this, SWT.LEFT);
			firstNameLabel.setText(LanguageManager.CONTACT_EDITOR_FIRSTNAME);
			firstNameText = new Text(this, SWT.BORDER);
			gridData = new GridData();
			gridData.widthHint = 200;
			firstNameText.setLayoutData(gridData);
			new Label(this, SWT.NONE);
			break;
		default:
			break;
		}
		
		Label displaylabel = new Label(this, SWT.LEFT);
		displaylabel.setText(LanguageManager.CONTACT_EDITOR_DISPLAYNAME);
		displayNameText = new Text(this, SWT.BORDER);
		GridData gridData2 = new GridData();
		gridData2.widthHint = 200;
		displayNameText.setLayoutData(gridData2);
		displayNameText.setEditable(false);
		
		// The checkbox exists only when GlobalSettings enables blocked names, so blockButton may
		// stay null. It takes the third cell of the display-name row.
		if (GlobalSettings.getHasBlockName()){
			blockButton = new Button(this, SWT.CHECK);
			blockButton.setText(LanguageManager.CONTACT_EDITOR_BLOCKED);
		}
		
		// Name fields accept at most 64 characters each, and the display name accepts 256.
		lastNameText.setTextLimit(64);
		firstNameText.setTextLimit(64);
		displayNameText.setTextLimit(256);
		createListeners();
	}
	
	/**
	 * The display name is recomputed only when a name field loses focus. setFirstName and
	 * setLastName do not update it, so callers loading a contact set it with setTextName.
	 */
	private void createListeners(){
		lastNameText.addFocusListener(new FocusAdapter(){
			@Override
			public void focusLost(FocusEvent e) {
				String lastName = lastNameText.getText();
				// With first "Ann" and last "Lee", the display name is "Ann Lee" for
				// first-name-first and "Lee Ann" for last-name-first. If only one name is filled
				// in, that name alone is used. These checks run on the untrimmed text.
				if (!StringUtil.isNullOrEmpty(lastName)) {
					if (StringUtil.isNullOrEmpty(firstNameText.getText())){
						displayNameText.setText(lastName);
					}else{
						switch(GlobalSettings.getNameOrder())   {
						case GlobalSettings.NAME_ORDER_FIRST_NAME_FIRST:
							displayNameText.setText(firstNameText.getText() + " " + lastName);	
							break;
						case GlobalSettings.NAME_ORDER_LAST_NAME_FIRST:
							displayNameText.setText(lastName + " " +  firstNameText.getText());	
							break;
						default:
							break;
						}						
					}				
				}else{
					// An empty last name leaves only the first name, which may itself be empty and
					// so clear the display name.
					displayNameText.setText(firstNameText.getText());
				}
			}			
		});
		
		firstNameText.addFocusListener(new FocusAdapter(){
			@Override
			public void focusLost(FocusEvent e) {
				String firstName = firstNameText.getText();
				if (!StringUtil.isNullOrEmpty(firstName)) {
					if (StringUtil.isNullOrEmpty(lastNameText.getText())){
						displayNameText.setText(firstName);					
					}else{
						switch(GlobalSettings.getNameOrder())   {
						case GlobalSettings.NAME_ORDER_FIRST_NAME_FIRST:
							displayNameText.setText(firstName + " " + lastNameText.getText());	
							break;
						case GlobalSettings.NAME_ORDER_LAST_NAME_FIRST:
							displayNameText.setText(lastNameText.getText() + " " + firstName);	
							break;
						default:
							break;
						}						
					}					
				}else{
					// An empty first name leaves only the last name, which may be empty too.
					displayNameText.setText(lastNameText.getText());
				}				
			}
		});
	}
	
	/**
	 * Whitespace is trimmed, and a blank display name is returned as null rather than "". For
	 * example, "  " gives null.
	 */
	public String getTextName(){
		String name = displayNameText.getText().trim();
		if (name.length()==0){
			return null;
		}
		return name;
	}
	
	public String getFirstName(){
		String name = firstNameText.getText().trim();
		if (name.length()==0){
			return null;
		}
		return name;
	}
	
	public String getLastName(){
		String name = lastNameText.getText().trim();
		if (name.length()==0){
			return null;
		}
		return name;
	}
	
	/**
	 * A null name is shown as an empty field.
	 */
	public void setFirstName(String name){
		firstNameText.setText(name==null? "" : name);
	}
	
	public void setLastName(String name){
		lastNameText.setText(name == null? "" : name);
	}
	
	public void setTextName(String name) {
		displayNameText.setText(name == null? "" : name);
	}

	/**
	 * There is no validation here, so the result is always true.
	 */
	public boolean checkContent(){
		return true;
	}

	/**
	 * Only whitespace in both name fields counts as no name. The display name is not considered.
	 */
	public boolean isNullName() {
		if (StringUtil.isNullOrEmpty(firstNameText.getText().trim()) && 
			StringUtil.isNullOrEmpty(lastNameText.getText().trim())){
			return true;
		}
		
		return false;
	}

	/**
	 * Returns false when the blocked checkbox was not created.
	 */
	public boolean getBlocked() {
		if (blockButton != null){
			return blockButton.getSelection();
		}
		return false;
	}

	public void setBlocked(boolean value) {
		if (blockButton != null){
			blockButton.setSelection(value);
		}
	}
}
