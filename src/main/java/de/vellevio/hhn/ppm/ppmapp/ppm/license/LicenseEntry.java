package de.vellevio.hhn.ppm.ppmapp.ppm.license;

/**
 * Holds one row for LicenseListAdapter: a resource title and the text shown after "By, ".
 */
public class LicenseEntry {

    public String title = "";
    public String licenseInfo = "";

    public LicenseEntry(String title, String licenseInfo){
        this.title = title;
        this.licenseInfo = licenseInfo;
    }

    /**
     * Return's the title of the resource.
     *
     * @return String
     */
    public String getTitle(){
        return this.title;
    }

    /**
     * Return's the licenseInfo related to this resource.
     * @return String
     */
    public String getLicenseInfo(){
        return this.licenseInfo;
    }
}
