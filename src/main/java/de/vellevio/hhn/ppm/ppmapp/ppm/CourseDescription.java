/*
 * Maps a course name to an index into parallel static tables and serves that course's semester
 * count, secretary contacts and web pages by index. Only one course is listed. The page getters
 * return a fixed page for index 0 and otherwise a page built from the lowercased course name.
 */
package de.vellevio.hhn.ppm.ppmapp.ppm;

public class CourseDescription {
    protected static String[] coursesAvailableList = {"PPM"};
    protected static String[] courseSecretaryMail = {"secretary@college.example", "secretary@college.example",
            "secretary@college.example", "secretary@college.example",
            "secretary@college.example"};
    protected static String[] courseSecretaryPhone = {"00490000000000", "00490000000000", "00490000000000",
            "00490000000000", "00490000000000"};
    // position in list corresponding to the here above specified coursesAvailableList
    protected int[] semesterCount = {7};
    protected int courseIndex = 0;

    /**
     * An unknown name leaves the index at 0, falling back to the first course, and with duplicate
     * names the last match wins.
     */
    public CourseDescription(String course) {
        for (int i = 0; i < coursesAvailableList.length; i++) {
            if (coursesAvailableList[i].equals(course)) {
                courseIndex = i;
            }
        }
    }

    /**
     * An index outside coursesAvailableList throws ArrayIndexOutOfBoundsException.
     */
    public static String getCourse(int courseIndex) {
        return (coursesAvailableList[courseIndex]);
    }

    public String getCourse() {
        return (getCourse(courseIndex));
    }

    public int getSemesterCount() {
        return (semesterCount[courseIndex]);
    }

    public String getSecretaryMail() {
        return (courseSecretaryMail[courseIndex]);
    }

    public String getSecretaryPhone() {
        return (courseSecretaryPhone[courseIndex]);
    }


    public String getCourseHomepage() {
        // For "PPM" the path segment becomes "ppm".
        return ("https://www.college.example/" + getCourse().toLowerCase() + "/studierende");
    }

    /**
     * Index 0 gets a fixed project page, and any other index gets the course homepage.
     */
    public String getProjectHomepage() {
        String ret = getCourseHomepage();
        if (courseIndex == 0) ret = "https://www.college.example/891419/02_projektarbeit";
        return (ret);
    }

    public String getFormsHomepage() {
        String ret = getCourseHomepage();
        if (courseIndex == 0)
            ret = "https://www.college.example/6177452/formularcenter-ppm";
        return (ret);
    }

    public String getContactsHomepage() {
        String ret = getCourseHomepage();
        if (courseIndex == 0)
            ret = "https://www.college.example/747269/ansprechpartner";
        return (ret);
    }
}
