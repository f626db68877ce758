/*
 * Plain holder for the three values read from a request's params object: user name, mini program
 * type and path. The fields are public and also reachable through plain getters and setters.
 */
package app.launch.model;

public class LaunchParams {
    public String userName;
    public String miniProgramType;
    public String path;

    public String getMiniProgramType() {
        return miniProgramType;
    }

    public void setMiniProgramType(String miniProgramType) {
        this.miniProgramType = miniProgramType;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }
}
