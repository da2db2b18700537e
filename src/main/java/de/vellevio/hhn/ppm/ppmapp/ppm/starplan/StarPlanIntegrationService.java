/*
 * Looks up StarPlan IDs for planning units (semesters), locations, org groups and courses through
 * HTTPS REST calls, using one shared service instance. Each lookup builds a RESTRequest, which
 * downloads and parses a JSON array in its constructor, then scans the entries for a "shortName"
 * and its "id". The calls depend on each other's results: org groups need a location ID, and
 * course lookups need a planning unit ID and an org group ID. Failures do not throw; they print a
 * stack trace and yield -1, empty maps or null slots.
 */
package de.vellevio.hhn.ppm.ppmapp.ppm.starplan;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Class which integrates the StarPlan Service to PPM.
 *
 * Singleton.
 *
 */
public class StarPlanIntegrationService {

    /**
     * Order matters: CampusConsts.valueOf maps each constant to a position here, and the string at
     * that position must equal a location's shortName exactly.
     */
    public static String[] campusNames = {
            "Campus HN Bildu",
            "Campus HN Sonth",
            "Campus K\u00dcN",
            "Campus SHA"
    };

    //The singleton instance.
    protected static StarPlanIntegrationService singleton = null;

    //Planning unit id.
    protected int planningUnit = -1;

    //Hide constructor class within package.
    protected StarPlanIntegrationService(){
    }

    /**
     * Synchronized so two threads cannot each create an instance at the same time; later calls
     * share one object, including its cached planning unit.
     */
    public static synchronized StarPlanIntegrationService getService(){
        if(singleton == null){
            singleton = new StarPlanIntegrationService();
        }
        return singleton;
    }

    /**
     * Only the static reference is cleared; the next getService() builds a new instance with
     * planningUnit back at -1, while callers holding the old object keep using it.
     */
    public void releaseService(){
        singleton = null;
    }

    /**
     * Return's the current planning unit id always.
     *
     * @return int planning unit id
     */
    public int getPlanningUnitID(){
        // -1 means "not looked up yet". The first call resolves today's unit and caches it; if
        // that lookup itself returns -1, nothing is cached and each later call queries the service
        // again.
        if(planningUnit == -1){
            planningUnit = getPlanningUnitID(new Date());
            return planningUnit;
        }else{
            return planningUnit;
        }
    }

    /**
     * Like getPlanningUnitID()
     * @param date returns the planning unit in a specific date e.g "16-04-2013"
     * @return planning unit id
     */
    public int getPlanningUnitID(Date date){
        SimpleDateFormat year = new SimpleDateFormat("yyyy");
        SimpleDateFormat monthFormat = new SimpleDateFormat("MM");
        int unit = -1;
        try {
            String yearPart = year.format(date);
            int dateMonth = Integer.parseInt(monthFormat.format(date));
            int dateYear = Integer.parseInt(yearPart);
            String splanUnit = "WS " + yearPart + "/" + Integer.toString(dateYear+1);
            // Months are 1-based. April 2013 gives "SS 2013"; January 2013 takes the next branch
            // and gives "WS 2012/2013"; October 2013 skips both and keeps "WS 2013/2014".
            if(dateMonth >= 3 && dateMonth < 9){
                splanUnit = "SS " + yearPart;
            }else if(dateMonth < 3){
                int preYear = dateYear-1;
                splanUnit = "WS " + Integer.toString(preYear) + "/" + yearPart;
            }
            // Leaves the cached id of getPlanningUnitID() alone. -1 if no shortName matches or on
            // an exception.
            unit = new RESTRequest("https://splan.campus.example/splan/rest/PlanningUnitService/getSelectablePlanningUnits").findAnIDByValue("shortName", splanUnit);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return unit;
    }

    public int getLocationID(String name){
        return new RESTRequest("https://splan.campus.example/splan/rest/LocationService/getSelectableLocations").findAnIDByValue("shortName", name);
    }

    /**
     *
     * @param CampusIDConst Campus constant, mapped to a campus name of the starplan service.
     * @return Campus ID
     */
    public int getLocationID(CampusConsts CampusIDConst){
        // A null constant makes the switch in valueOf throw a NullPointerException.
        return getLocationID(campusNames[CampusConsts.valueOf(CampusIDConst)]);
    }
    public HashMap<String, Integer> getOrgGroups(int locationID){
        // The map goes from each org group's shortName to its id; with duplicate names the later
        // entry wins.
        RESTRequest request = new RESTRequest("https://splan.campus.example/splan/rest/OrgGroupService/getSelectableOrgGroups/" + Integer.toString(locationID));
        return request.getIDlistFromResult("shortName");
    }

    public String[] getCoursesBySemester(int planningUnit, int orgGroup){
        RESTRequest request = new RESTRequest("https://splan.campus.example/splan/rest/PlanningGroupService/getPlanningGroupsForPlanningUnitAndOrgGroup/" + Integer.toString(planningUnit) + "/" + Integer.toString(orgGroup));
        HashMap<Integer, String> courses = new HashMap<Integer, String>();
        int semesterCount = 0;
        // Entries lacking an int teachingSemester or a shortName are skipped after printing a
        // trace; a later entry with the same semester replaces the earlier name.
        for(int i=0; i < request.array.length(); i++){
            try {
                JSONObject j = request.array.getJSONObject(i);
                int semester = j.getInt("teachingSemester");
                courses.put(semester, j.getString("shortName"));
                if(semester > semesterCount){
                    semesterCount = semester;
                }
            }catch(Exception ex){
                ex.printStackTrace();
            }
        }
        semesterCount++; //Array index equals the semester, so index 0 stays empty.
        // Semesters 1, 2 and 6 give semesterCount 7, so indices 0 to 6 exist and slots 0, 3, 4 and
        // 5 stay null. With no usable entries the array has length 1.
        String[] coursesBySemester = new String[semesterCount];
        for (int semester: courses.keySet()) {
            if(semester > 0) {
                coursesBySemester[semester] = courses.get(semester);
            }
        }
        return coursesBySemester;
    }

    public HashMap<String, Integer> getCourseIDlist(int planningUnit, int orgGroup){
        RESTRequest request = new RESTRequest("https://splan.campus.example/splan/rest/PlanningGroupService/getPlanningGroupsForPlanningUnitAndOrgGroup/" + Integer.toString(planningUnit) + "/" + Integer.toString(orgGroup));
        HashMap<String, Integer> IDList = new HashMap<String, Integer>();
        for(int i=0; i < request.array.length(); i++){
            try {
                JSONObject j = request.array.getJSONObject(i);
                // Uses the same endpoint as getCoursesBySemester; a duplicate shortName keeps the
                // last id.
                IDList.put(j.getString("shortName"), j.getInt("id"));
            }catch(Exception ex){
                ex.printStackTrace();
            }
        }
        return IDList;
    }

    public int getCourseID(int planningUnit, int orgGroup, String courseName){
        RESTRequest request = new RESTRequest("https://splan.campus.example/splan/rest/PlanningGroupService/getPlanningGroupsForPlanningUnitAndOrgGroup/" + Integer.toString(planningUnit) + "/" + Integer.toString(orgGroup));
        return request.findAnIDByValue("shortName", courseName);
    }


    /**
     * Non-static inner class. The constructor runs the HTTP request at once, so creating one
     * blocks on the network and the result fields are filled when construction returns.
     */
    class RESTRequest{

        //The REST URL to call
        String restURL = "";

        //Result array. Holds the JSON-Array for the result.
        JSONArray array = new JSONArray();

        //Result String.
        String JSONstring = "";

        //The constructor.
        public RESTRequest(String restURL){
            this.restURL = restURL;
            execute();
        }

        public void execute(){
            HttpsURLConnection urlConnection = null;
            StringBuilder result = new StringBuilder();

            try{
                URL url = new URL(restURL);
                urlConnection = (HttpsURLConnection)url.openConnection();

                BufferedInputStream in = new BufferedInputStream(urlConnection.getInputStream());

                // Reads with the platform default charset and rejoins the lines with "\n", which
                // is enough for the JSON parse below.
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                String line;
                while((line = reader.readLine()) != null) {
                    result.append(line + "\n");
                }

                urlConnection.disconnect();
                JSONstring = result.toString();

                //Parse string to jsonarray
                JSONTokener tokener = new JSONTokener(JSONstring);
                // The body must be a top-level JSON array; any other shape throws here and array
                // keeps its empty default.
                array = new JSONArray(tokener);

            }catch(Exception ex){
                // Errors are only printed, and array then stays empty, so lookups find nothing.
                ex.printStackTrace();
            }
        }

        /**
         * Return possible values to a key in the JSONResult.
         *
         * @param key JSON key whose values become the map keys
         * @return HashMap<String, Integer> mapping each value to its id
         */
        public HashMap<String, Integer> getIDlistFromResult(String key){
            HashMap<String, Integer> ret = new HashMap<String, Integer>();

            for(int i=0; i < array.length(); i++){
                try {
                    JSONObject j = array.getJSONObject(i);
                    // Objects lacking the key or an int id are skipped; duplicate values keep the
                    // last id.
                    ret.put(j.getString(key), j.getInt("id"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            return ret;
        }

        //Returns the id of the last entry whose key has the given value, or -1.
        public int findAnIDByValue(String key, String value){
            int ret = -1;

            for(int i=0; i < array.length(); i++){
                try {
                    JSONObject j = array.getJSONObject(i);
                    // An entry without the key throws and is skipped, and the scan goes on with
                    // the next entry.
                    if(j.getString(key).equals(value))
                        ret = j.getInt("id");

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            return ret;

        }
    }

    public enum CampusConsts{
        CampusEuropaplatz,
        CampusSontheim,
        CampusKuenzelsau,
        CampusSHA;

        /**
         * Overloads the generated valueOf(String). The numbers follow declaration order, so they
         * equal ordinal(), and they index campusNames; the default branch is reached by no
         * constant.
         */
        public static int valueOf(CampusConsts e){
            int i;
            switch (e){
                case CampusSontheim:
                    i= 1;
                    break;

                case CampusKuenzelsau:
                    i= 2;
                    break;

                case CampusSHA:
                    i= 3;
                    break;

                case CampusEuropaplatz:
                default:
                    i = 0;
                    break;
            }
            return i;
        }
    }
}
