/*
 * Stand-in for an ETC user card held to the phone's NFC antenna: a Robolectric shadow of IsoDep
 * that hands each APDU to an EtcCard, and the android.nfc.Tag the system delivers for it. Tests
 * enable it with @Config(shadows = NfcCardStandIn.class).
 */
package standin;

import android.nfc.Tag;
import android.nfc.TagLostException;
import android.nfc.tech.IsoDep;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowIsoDep;

import java.io.IOException;

@Implements(IsoDep.class)
public class NfcCardStandIn extends ShadowIsoDep {

    /** The card in the field; null once it is taken away. */
    public static volatile EtcCard card;

    /** Puts the card in the field and returns its tag. */
    public static Tag present(EtcCard etcCard) {
        card = etcCard;
        return Tag.createMockTag(new byte[]{0x37, 0x01, 0x23, 0x45}, new int[]{TagTechnology.ISO_DEP},
                new Bundle[]{new Bundle()}, 0);
    }

    @Implementation
    @Override
    protected void connect() throws IOException {
        if (card == null) {
            throw new TagLostException();
        }
        super.connect();
    }

    @Implementation
    @Override
    protected boolean isConnected() {
        return card != null && super.isConnected();
    }

    @Implementation
    @Override
    protected byte[] transceive(byte[] data) throws IOException {
        EtcCard current = card;
        if (current == null) {
            throw new TagLostException();
        }
        return current.transceive(data);
    }

}
