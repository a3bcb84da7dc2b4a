package kd.bos.servicehelper.devportal;

/**
 * Stand-in of the host platform: app ids. The stand-in keeps no app registry, so an app's id is
 * its number.
 */
public class BizAppServiceHelp {

    public static String getAppIdByAppNumber(String appNumber) {
        return appNumber;
    }
}
