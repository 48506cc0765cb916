/*
 * Plain field holder for one licitation: ids, start, end and close time strings, a closed flag and
 * its units.
 */
package android.taxi.taxilibrary;

import java.util.ArrayList;

public class Licitation
{
    public int IdLicitation;
    public int IdTarget;
    public String LicitationStart;
    public String ClosedDateTime;
    public boolean LicitationClosed;
    public String LicitationEnd;
    public ArrayList<LicitationUnit> LicitationUnits;
}
