/*
 * Immutable entry for a file or directory, holding a name, a data string, a path and a file flag,
 * and ordered by name ignoring case so lists of entries can be sorted.
 */
package com.belnovan.android.viewholder;

public class FileHolder implements Comparable<FileHolder> {
    

    //Internal Values
	private final String name;
	private final String data;
    private final String path;
    private final Boolean isFile;
    
    //Methods
    public FileHolder(String name, String data, Boolean isFile, String path) {
        this.name = name;
        this.isFile = isFile;
        this.path = path;
        this.data = data;
    }
    public String getName() {
        return name;
    }

    public Boolean isFile() {
    	return isFile;
    }
    public String getPath() {
        return path;
    }

	@Override
	public int compareTo(FileHolder o) {
        // Lower-cases both names, so "Docs" and "docs" compare as equal. A null name on this side
        // throws IllegalArgumentException, and a null name on the other side throws
        // NullPointerException.
        if(this.name != null)
            return this.name.toLowerCase().compareTo(o.getName().toLowerCase());
        else 
            throw new IllegalArgumentException();
    }
	public String getData() {
		return data;
	}
}
