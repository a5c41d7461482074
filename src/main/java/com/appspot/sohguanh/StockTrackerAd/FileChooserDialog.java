/*
 * Lets the user walk through folders and pick a file or a folder, then reports the choice through
 * FileSelectedListener. show() never displays this dialog itself. Each createDialog call lists one
 * folder through loadFileList and shows a fresh AlertDialog built from that list. Tapping an entry
 * only records state: m_prevPath holds the folder to open next and m_selectedFile holds the last
 * file tapped. The negative button rebuilds the dialog for m_prevPath, and the positive button
 * reports m_prevPath in folder-only mode or m_selectedFile otherwise.
 */
package com.appspot.sohguanh.StockTrackerAd;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventListener;
import java.util.EventObject;
import java.util.LinkedList;
import java.util.List;

public class FileChooserDialog extends AlertDialog { 
	 
	 private static String TAG = "FileChooserDialog"; 
	 /**
	  * Label of the list entry that moves up one folder. Every constructor replaces it with the
	  * localized go_up string, and because the field is static the most recently built dialog sets
	  * it for all instances.
	  */
	 private static String GO_BACK = "[Go back to folder]"; 
	 private Context m_context;
 
	 private FileSelectedListener m_fileSelectedListener; 
	 private String[] m_fileList; 
	 private File m_startPath = new File("/"); 
	 /**
	  * Folder that the negative button opens next. Tapping a folder or the go-back entry sets it,
	  * and loadFileList compares it with m_startPath to decide whether to list a go-back entry.
	  */
	 private File m_prevPath = new File("/");
	 private boolean m_folderOnly = false;
 
	 private String m_selectedFile;
 
	 interface FileSelectedListener extends EventListener { 
		 void fileSelected(FileSelectedEvent event); 
	 } 
 
	 class FileSelectedEvent extends EventObject { 
		 private String m_selectedFile; 
		 
		 public String getSelectedFile() { 
			 return m_selectedFile; 
		 } 
 
		 public FileSelectedEvent(Object source) { 
			 super(source); 
			 m_selectedFile = (String) source; 
		 } 
	 } 
 
	 public FileChooserDialog(Context context) { 
		 super(context); 
		 m_context = context;
		 GO_BACK = m_context.getResources().getString(R.string.go_up);
	 } 
 
	 public FileChooserDialog(Context context, int theme) { 
		 super(context, theme); 
		 m_context = context;
		 GO_BACK = m_context.getResources().getString(R.string.go_up);
	 } 
 
	 public FileChooserDialog(Context context, 
							  boolean cancelable, 
							  OnCancelListener cancelListener) { 
		 
		 super(context, cancelable, cancelListener); 
		 m_context = context;
		 GO_BACK = m_context.getResources().getString(R.string.go_up);
	 } 
 
	 public String getSelectedFile() { 
		 return m_selectedFile; 
	 } 
 
	 public void setStartPath(File startPath) { 
		 // A null start path falls back to external storage. Resetting m_prevPath to the same
		 // folder keeps the go-back entry off the first listing.
		 if (startPath==null) { 
			 m_startPath = Environment.getExternalStorageDirectory(); 
		 } 
		 else { 
			 m_startPath = startPath; 
		 } 
		 m_prevPath = m_startPath; 
	 } 
 
	 public void setOnFileSelectedListener(FileSelectedListener fsl) { 
		 m_fileSelectedListener = fsl; 
	 } 
	 
	 public void setFolderOnly(boolean folderOnly) {
		 m_folderOnly = folderOnly;
	 }
	 
	 public boolean getFolderOnly() {
		 return m_folderOnly;
	 }
 
	 private void loadFileList(String startPath) { 
		 File startLoadPath = new File(startPath); 
		 
		 if (startLoadPath.exists()) { 
			 FilenameFilter filter; 
 			
			 filter = new FilenameFilter() { 
				 public boolean accept(File dir, String filename) { 
					 return (!filename.startsWith(".")); 
				 } 
			 }; 
			
			 // Names starting with a dot are skipped. File.list returns null when the path is not
			 // a readable directory; that case and an empty folder both give an empty m_fileList
			 // with no go-back entry.
			 String[] tempFileArr = startLoadPath.list(filter); 
			 
			 if (tempFileArr != null && tempFileArr.length != 0) {
				 //sort it alphabetically
				 
				 List<String> tempList = new LinkedList<String>();
				 for(String i : tempFileArr) {
					 tempList.add(i);
				 }
								 
				 // String.compareTo is case-sensitive, so upper-case names sort first: "Zeta"
				 // comes before "alpha".
				 Collections.sort(tempList, new Comparator<String>() {
					 @Override
					  public int compare(String o1, String o2) {
						  return o1.compareTo(o2);
					  }
					});		 
				 
				 int counter = 0;
				 for(String i : tempList) {
					 tempFileArr[counter++] = i;
				 }
			   	 				   	 
				 // The go-back entry leads the list whenever m_prevPath differs from the start
				 // folder, and every name shifts up one index. Example: start at /sdcard, tap
				 // Download and press the negative button; m_prevPath is now /sdcard/Download, so
				 // the list reads go-back, then the sorted names.
				 if (!m_startPath.getPath().equalsIgnoreCase(m_prevPath.getPath())) { 
					 m_fileList = new String[tempFileArr.length + 1]; 
					 m_fileList[0] = GO_BACK; 
					 for (int i = 0; i < tempFileArr.length; i++) { 
						 m_fileList[i + 1] = tempFileArr[i]; 
					 } 
				 } 
				 else { 
					 m_fileList = new String[tempFileArr.length]; 
					 for (int i = 0; i < tempFileArr.length; i++) { 
						 m_fileList[i] = tempFileArr[i]; 
					 } 
				 } 
			 } 
			 else { 
				 m_fileList = new String[0]; 
			 } 
		 } 
		 else { 
			 m_fileList = new String[0]; 
		 } 
	 } 
 
	 private void createDialog(String startPath) { 
		 loadFileList(startPath); 
 		 
		 AlertDialog.Builder builder = new AlertDialog.Builder (getContext()); 
		 if (!this.m_folderOnly) {
			 builder.setTitle(m_context.getResources().getString(R.string.choose_file)); 
		 }
		 else if (this.m_folderOnly) {
			 builder.setTitle(m_context.getResources().getString(R.string.choose_folder));
		 }
		 
		 if (m_fileList != null) { 
			 
			 builder.setSingleChoiceItems(m_fileList, -1, new DialogInterface. OnClickListener() { 
				 public void onClick(DialogInterface dialog, int which) { 
					 // Moving up happens only once the negative button is pressed. Other entries
					 // are resolved by name against the folder this dialog lists.
					 if (GO_BACK.equalsIgnoreCase(m_fileList[which])) { 
						 // Selected the go back item 
						 m_prevPath = new File(startPath).getParentFile(); 	  
						 
					 } 
					 else { 
						 File sel = new File(startPath, m_fileList[which]); 
						 if (sel.isDirectory()) { 
							 m_prevPath = new File(startPath + "/" + m_fileList[which]); 
						 } 
						 else { 
							 m_selectedFile = startPath + "/" + m_fileList[which]; 
						 } 
					 } 
				 } 
			 }); 
 
			 builder.setNegativeButton(m_context.getResources().getString(R.string.back_next),  new DialogInterface. OnClickListener() { 
				 public void onClick(DialogInterface dialog, int which) { 
					 createDialog(m_prevPath.getPath()); 
				 } 
			 }); 
 
			 builder.setNeutralButton(m_context.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() { 
				 public void onClick(DialogInterface dialog, int which) { 
				 } 
			 }); 
 
			 builder.setPositiveButton(m_context.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() { 
				 public void onClick(DialogInterface dialog, int which) { 
					 // Nothing is reported unless m_prevPath is an existing folder. In folder-only
					 // mode the reported folder is the last one tapped or opened, not any file
					 // tapped.
					 if (m_prevPath.isDirectory()) { 
						 if (m_folderOnly) {
							 m_selectedFile = m_prevPath.getPath(); 
							 if (m_fileSelectedListener != null) { 
								 m_fileSelectedListener.fileSelected(new FileSelectedEvent(m_selectedFile)); 
							 } 
						 }
						 else { //normal file selection
   						     if (m_selectedFile != null && !"".equalsIgnoreCase(m_selectedFile) && m_fileSelectedListener != null) { 
    						     m_fileSelectedListener.fileSelected(new FileSelectedEvent(m_selectedFile)); 
   						     } 
						 }
					 } 
				 } 
			 });
			 
			 builder.show(); 

		 }
	 }
 
	 @Override 
	 protected void onCreate(Bundle savedInstanceState) { 
		 super.onCreate(savedInstanceState); 
	 } 
 
	 @Override 
	 public void show() { 
		 // Only the builder-made dialog appears, and it always starts from m_startPath.
		 createDialog(m_startPath.getPath()); 
	 } 
}
