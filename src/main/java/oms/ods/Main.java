/*
 * Starts the desktop application: picks a layout, resource folder and feature flags from
 * Res.themeStyle, builds the main window, and runs device, preference and logging setup behind a
 * splash progress window. It then runs the SWT event loop. When the main shell is disposed, an
 * exit progress dialog closes the UI and releases devices before the process ends.
 */
package oms.ods;

import oms.ods.language.LanguageManager;
import oms.ods.res.Res;
import oms.ods.staus.OdsStatus;
import oms.ods.syncml.StorePath;
import oms.ods.ui.CstmProgressDlg;
import oms.ods.ui.DevicesManager;
import oms.ods.ui.MainFrame;
import oms.ods.ui.MyShell;
import oms.ods.ui.SplashWindow;
import oms.ods.ui.layout.MainFrameLayout;
import oms.ods.ui.layout.cmcc.CmccMainFrameLayout;
import oms.ods.ui.layout.dell.DellMainFrameLayout;
import oms.ods.ui.preferences.PreferenceOperator;

import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class Main {

    public static void main(String[] args) {
    	
    	final MainFrameLayout layout;
    	String resPath;

    	// Theme 1 selects the Dell layout and flags; 0 and any unrecognised value fall through to
    	// the CMCC branch, so layout and resPath are always assigned.
    	switch (Res.themeStyle) {
		case 1:
			layout = new DellMainFrameLayout();
			resPath = "res_dell/drawable/";

			GlobalSettings.setNameOrder(GlobalSettings.NAME_ORDER_FIRST_NAME_FIRST);
			GlobalSettings.setHasBlockName(false);
			GlobalSettings.setFontStyle(GlobalSettings.FONT_DELL);
			GlobalSettings.setImportOldData(false);
			GlobalSettings.setStorePath("Dell PC Suite 2.0");
			GlobalSettings.setCHSupport(true);
			GlobalSettings.setENSupport(true);
			GlobalSettings.setFRSupport(true);
			GlobalSettings.setSPSupport(true);
			GlobalSettings.setPTSupport(true);
			GlobalSettings.setSupportiTune(true);
			GlobalSettings.setSupportFileExplore(true);
	        GlobalSettings.setSupport_oneway_from_client(false);
	        GlobalSettings.setSupport_oneway_from_server(false); 
	        GlobalSettings.setvTodoEncoding(true);
			break;

		case 0:
		default:
			layout = new CmccMainFrameLayout();
			resPath = "res/drawable/";

			GlobalSettings.setNameOrder(GlobalSettings.NAME_ORDER_LAST_NAME_FIRST);
			GlobalSettings.setHasBlockName(true);
			GlobalSettings.setFontStyle(GlobalSettings.FONT_CMCC);
			GlobalSettings.setImportOldData(true);
			GlobalSettings.setStorePath("ODS 2.0");
			GlobalSettings.setCHSupport(true);
			GlobalSettings.setENSupport(true);
			GlobalSettings.setFRSupport(false);
			GlobalSettings.setSPSupport(false);
			GlobalSettings.setPTSupport(false);
			GlobalSettings.setSupportiTune(false);
			GlobalSettings.setSupportFileExplore(false);
			GlobalSettings.setSupport_oneway_from_client(true);
			GlobalSettings.setSupport_oneway_from_server(true);
			GlobalSettings.setvTodoEncoding(true);
			break;
		}

    	final MainFrame ui;
    	String data_path;
    	data_path = getDataPath(args);
    	StorePath.setUserDataPath(data_path);
		Display display;
		final Shell shell;

		display = Display.getDefault();
		shell = new MyShell(display, SWT.SHELL_TRIM | SWT.BORDER);
		// Resources are found relative to the install directory, e.g. theme 1 loads images from
		// OdsUtil.getOdsPath() + "res_dell/drawable/".
		Res.initial(shell.getDisplay(), OdsUtil.getOdsPath()+resPath);
		ui = new MainFrame(layout,shell,args);
		// The splash uses its own Shell, separate from the main one; its bar reaches 60 after
		// device setup and 100 after ui.Init.
		final SplashWindow sw = new SplashWindow(new Shell(),SWT.NONE);
		sw.open(new Runnable(){
			public void run() {
				DevicesManager.Init(true);
				sw.setProgress(60);
				PreferenceOperator myPreference = PreferenceOperator
						.getInstance();
				PreferenceStore preferenceStore = myPreference.getPreferenceStore();
				String language = preferenceStore.getString("default.Language");
				GlobalSettings.setLanguage(language);
				OdsLog.init(OdsLog.Debug);
				OdsStatus.checkOutlook();

				ui.Init();
				sw.setProgress(100);
			}
		});

		shell.open();
		shell.layout();
		// Standard SWT loop: dispatch pending events, sleep when none are queued, and stop once
		// the main shell is disposed.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}

		{
			// Shutdown reverses start-up: the UI is closed first, then devices are released,
			// whereas start-up initialised devices before ui.Init.
			final CstmProgressDlg progress = new CstmProgressDlg(new Shell(),
					SWT.NONE);
			progress.setText(LanguageManager.ProgramExiting);
			progress.open(new Runnable() {
				public void run() {
					ui.close();
					progress.setProgress(70);
					DevicesManager.Uninit();
					progress.setProgress(100);
				}
			});
		}

		OdsLog.d("ods","Bye");

        // Ends the JVM explicitly, so no remaining non-daemon thread can keep the process alive.
        System.exit(0);
    }
    /**
     * Returns the whole first argument that begins with "data_path", prefix included, so
     * "data_path=D:\x" comes back unchanged. Returns null when nothing matches, and that null is
     * passed on to StorePath as is.
     */
    private static String getDataPath(String [] args){
    	for(String s: args){
    		if(s.startsWith("data_path")){
    			return s;
    		}
    	}
    	return null;
    }
}
