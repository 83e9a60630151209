/*
 * Mutable set of options for inserting documents, read back through its getters. A new instance
 * has UTF-8 encoding and the JVM default locale taken at construction. It has no collections,
 * permissions, forest IDs, namespace or language, quality 0 and the default repair level. The
 * array setters keep the caller's array itself, so later changes to that array show through the
 * getters.
 */
package net.dravitix.marklogic;

import com.xqj2.XQInsertOptions;

import java.math.BigInteger;
import java.util.Locale;

public class MarkLogicXQInsertOptions implements XQInsertOptions {

    /**
     * The three repair levels are consecutive, and setDocumentRepairLevel relies on that for its
     * range check.
     */
    public static final int DOCUMENT_REPAIR_DEFAULT = 1;
    public static final int DOCUMENT_REPAIR_FULL = 2;
    public static final int DOCUMENT_REPAIR_NONE = 3;

    private String[] collections;
    private String encoding;
    private Locale locale;
    private String namespace;
    private Permission[] permissions = null;

    private BigInteger[] forestIds = null;
    private int quality;
    private String language = null;
    private int documentRepairLevel = DOCUMENT_REPAIR_DEFAULT;

	
    // PERMISSIONS
    public Permission[] getPermissions() { 
    	return permissions; 
    }
    public void setPermissions(Permission[] permissions) { 
    	this.permissions = permissions; 
    }
    
    /**
     * Permission's constructor is package-private, so these factories are how code outside the
     * package gets a Permission; each tags the given role with one capability character.
     */
    public Permission newExecutePermission(String role) {
    	return new Permission(role, (byte) 'E');
    }
    public Permission newInsertPermission(String role) {
    	return new Permission(role, (byte) 'I');
    }
    public Permission newReadPermission(String role) {
    	return new Permission(role, (byte) 'R');
    }
    public Permission newUpdatePermission(String role) {
    	return new Permission(role, (byte) 'U');
    }

    // OTHER
	public MarkLogicXQInsertOptions(){
        this.encoding = "UTF-8";
        this.collections = null;
        this.locale = Locale.getDefault();
    }

    public void setCollections(String[] collectionUris){
        this.collections = collectionUris;
    }

    public String[] getCollections(){
        return this.collections;
    }

    
    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }
    
    public String getEncoding(){
        return this.encoding;
    }

    public Locale getLocale(){
        return this.locale;
    }
    
    public void setLocale(Locale locale) {
        this.locale = locale;
    }

	public String getNamespace(){
		return this.namespace;
	}
	
    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    public void setDocumentRepairLevel(int documentRepairLevel) {
        // Accepts 1 to 3 inclusive; 0 or 4 throws RuntimeException and keeps the current level.
        if (documentRepairLevel < DOCUMENT_REPAIR_DEFAULT
            || documentRepairLevel > DOCUMENT_REPAIR_NONE) {
            throw new RuntimeException ("Unrecognised Document Repair Level.");
        }
        this.documentRepairLevel = documentRepairLevel;
    }

    public int getDocumentRepairLevel() {
        return this.documentRepairLevel;
    }

	public BigInteger[] getForestIds(){
		return this.forestIds;
	}
	
    public void setForestIds(BigInteger[] forestIds) {
        this.forestIds = forestIds;
    }

	public int getQuality(){
		return this.quality;
	}
	
    public void setQuality(int quality) {
        this.quality = quality;
    }

	public String getLanguage(){
		return this.language;
	}
	
    public void setLanguage(String language) {
        this.language = language;
    }
    
}
