/*
 * Overrides two hooks of the shared remote application: it returns a fixed program name for
 * connecting and reports that theater view remote mode is supported.
 */
package quavavex.mediacenter.android;

public class MainApplication extends quavavex.shared.remote.MainApplication
{

    //================
    // Overriding class implementations
    //================

    @Override
    public String GetConnectRequiredProgramName()
    {
        return "QuavaVex Media Center";
    }

    @Override
    public boolean GetSupportTheaterViewRemoteMode()
    {
        return true;
    }


}
