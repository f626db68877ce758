/*
 * Stand-in for the Genvict reader information, a vendor device SDK that no registry serves: only the members the card SDK
 * calls, answering from a standin.ObuDevice (its card, ESAM and state).
 */
package etc.obu.data;

public class SysInfo {

    private String obuId;

    public String getObuId() {
        return obuId;
    }

    public void setObuId(String obuId) {
        this.obuId = obuId;
    }
}
