/*
 * Shows a FileEntry's path, title, artist, year and size for editing, and writes the edits back
 * into that same entry object. setResource must be called before getResource. getResource parses
 * the year, checks through FileEntry that the path exists, and reads the file's length through the
 * device file API to refresh the size. The size item is shown only and is never read back.
 */
package app.ui;

import com.siemens.mp.io.File;

import java.io.IOException;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import app.share.FileEntry;

/**
 * Edit form for a FileEntry.
 */
public class ResourceForm extends Form {


    public TextField fileName;
    public TextField titleField;
    public TextField artistField;
    public TextField yearField;
    public StringItem sizeItem;

    private FileEntry entry = null;

    public ResourceForm() {
        super("Resource");
        this.fileName = new TextField("File name", null, 20, TextField.ANY);

        this.titleField = new TextField("Title", null, 20, TextField.ANY);
        this.artistField = new TextField("Artist", null, 20, TextField.ANY);
        this.yearField = new TextField("Year", null, 4, TextField.NUMERIC);
        this.sizeItem = new StringItem("Size", null);
        this.append(fileName);
        this.append(titleField);
        this.append(artistField);
        this.append(yearField);
        this.append(sizeItem);
    }

    public final void setResource(FileEntry entry) {
        this.entry = entry;
        // A received file's name can be longer than the field's size, so the sizes grow to fit.
        this.fileName.setMaxSize(Math.max(20, entry.path.length()));
        this.titleField.setMaxSize(Math.max(20, entry.name.length()));
        this.artistField.setMaxSize(Math.max(20, entry.author.length()));
        this.fileName.setString(entry.path);
        this.titleField.setString(entry.name);
        this.artistField.setString(entry.author);
        // Year and size are ints and are shown as decimal text.
        this.yearField.setString(String.valueOf(entry.year));
        this.sizeItem.setText(String.valueOf(entry.size));
    }

    /**
     * Fields are written into the entry before validation finishes. A later failure therefore
     * leaves name, author and year already changed, while size and path stay as they were.
     */
    public final FileEntry getResource() throws InvalidInputException {

        entry.name = titleField.getString();
        entry.author = artistField.getString();
        try {
            // Any parse failure, including an empty year, becomes InvalidInputException.
            entry.year = Integer.parseInt(yearField.getString());
        } catch (Exception e) {
            throw new InvalidInputException();
        }
        String path = fileName.getString();
        if (!FileEntry.fileExists(path)) {
            throw new InvalidInputException();
        }
        int size = 0;
        try {
            File f = new File();
            // open returns a handle number that length and close both take.
            int fc = f.open(path);
            size = f.length(fc);
            f.close(fc);
        } catch (IOException ioe) {            
            throw new InvalidInputException();
        }
        entry.size = size;
        entry.path = path;
        return entry;
    }

}
