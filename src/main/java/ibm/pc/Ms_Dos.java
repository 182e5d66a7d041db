/*
 * Opens the Emul window and fills its drive slots with disk images, either named on the command
 * line or picked in a file dialog when none are given. Each image is opened read-write before
 * start is called, and closing the window exits the process.
 */
package ibm.pc;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.RandomAccessFile;

import javax.swing.JFileChooser;

public class Ms_Dos {
     /**
     * @param args paths of up to four disk images
     */
    public static void main(String args[]) {
		Emul e = new Emul();
        e.addWindowListener(new WindowAdapter() {          
        	public void windowClosing(WindowEvent ev) {
        		System.exit(0); }});

        
		int n = args.length;
		// Both arrays always hold four slots, and slots past lastDrive stay null.
		e.drives = new RandomAccessFile[4];
		e.files = new File[4];
		if (n == 0) {
            JFileChooser fc = new JFileChooser();
            fc.setDialogTitle("Открыть IMG образ");
            fc.setCurrentDirectory(new File("."));
            fc.setDialogType(JFileChooser.OPEN_DIALOG);
            fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
            fc.setMultiSelectionEnabled(true);
            int returnVal = fc.showOpenDialog(null);
            // If the dialog is cancelled, no drive is set and lastDrive keeps its prior value.
            if (returnVal == JFileChooser.APPROVE_OPTION) {
            	File[] sel = fc.getSelectedFiles();
            	n = sel.length;
				// Selections beyond four are dropped; six files give n=4 and lastDrive=3.
				if (n > 4) n=4;
				e.lastDrive=n-1;
				for(int i=n-1; i>=0; i--) {
        			e.files[i] = sel[i]; 
        			// An image that cannot be opened leaves its drives slot null while files still
        			// holds it.
        			try { e.drives[i]=new RandomAccessFile(e.files[i],"rw"); }
        			catch(FileNotFoundException e1){/*nothing*/}
        	}}
		}
		else {
			if (n > 4) n=4;
			e.lastDrive=n-1;
        	for(int i=n-1; i>=0; i--) {
        		e.files[i]=new File(args[i]);
        			try { e.drives[i]=new RandomAccessFile(e.files[i],"rw"); }
        			catch(FileNotFoundException e1){/*nothing*/}
        	}}
		e.start();
	}
}
