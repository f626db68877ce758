/*
 * Stand-in for the Genvict device information, a vendor device SDK that no registry serves: only the members the card SDK
 * calls, answering from a standin.ObuDevice (its card, ESAM and state).
 */
package etc.obu.data;

public class DeviceInformation {
    public String VerId;
    public String Sn;
    public String Battery;
}
