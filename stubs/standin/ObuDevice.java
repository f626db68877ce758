/*
 * Stand-in for the hardware behind the vendor device SDK stand-ins: an OBU or a card reader with
 * an inserted ETC user card and, for an OBU, its ESAM (both EtcCard models), a plunger, and the
 * identifiers it reports.
 */
package standin;

public class ObuDevice {

    /** The inserted user card (null when none) and the ESAM. */
    public volatile EtcCard card = EtcCard.userCard("鲁A12345", 10000);
    public final EtcCard esam = EtcCard.esam("1122334455667788", "鲁A12345");
    /** The plunger is pressed: the OBU sits installed on the windscreen. */
    public volatile boolean installed = true;
    /** Device MAC / id (plain hex) and serial number. */
    public String mac = "A1B2C3D4E5F6";
    public String serial = "3701234567890123";
    /** Set by a successful device authentication. */
    public volatile boolean authenticated;

    /** One APDU to the card (type 0) or the ESAM (any other type): data + SW, null without a card. */
    public byte[] apdu(int type, byte[] apdu) {
        EtcCard target = type == 0 ? card : esam;
        return target == null ? null : target.transceive(apdu);
    }

    /** The same with hex text. */
    public String apdu(int type, String apdu) {
        byte[] reply = apdu(type, EtcCard.hex(apdu));
        return reply == null ? null : EtcCard.hexOf(reply);
    }

    /** Authentication with the issuer's random and key: the device accepts any pair. */
    public int authenticate(String random, String key) {
        authenticated = random != null && key != null;
        return authenticated ? 0 : 1;
    }
}
