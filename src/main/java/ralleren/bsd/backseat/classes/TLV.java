package ralleren.bsd.backseat.classes;

import org.json.JSONObject;

import ralleren.bsd.backseat.Backseat;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * BER-TLV data as the PCL terminal exchanges it: tags of one or more bytes (more bytes follow when
 * the low five bits of the first are all set, and while bit 8 is set), lengths in short form or
 * 0x81/0x82 long form. Values are kept in order, keyed by the tag in upper-case hex.
 */
public class TLV {
    private final Map<String, byte[]> values = new LinkedHashMap<>();

    public TLV() {
    }

    /**
     * Parses tag, length and value triples in order until the data ends. A repeated tag replaces
     * the earlier value but keeps its first place in the order.
     */
    public TLV(byte[] data) {
        int i = 0;
        while (i < data.length) {
            int tagStart = i;
            // A first byte with the low five bits all set starts a multi-byte tag. For example, 9F
            // 02 gives "9F02", while 5A alone gives "5A".
            if ((data[i++] & 0x1F) == 0x1F) {
                while ((data[i++] & 0x80) != 0) ;
            }
            String tag = Backseat.byteArrayToHexString(Arrays.copyOfRange(data, tagStart, i));
            int length = data[i++] & 0xFF;
            // 0x81 means one length byte follows, and 0x82 means two. For example, 82 01 2C gives
            // 300.
            if (length > 0x80) {
                int count = length & 0x7F;
                length = 0;
                for (int n = 0; n < count; n++) length = (length << 8) | (data[i++] & 0xFF);
            }
            byte[] value = new byte[length];
            System.arraycopy(data, i, value, 0, length);
            values.put(tag, value);
            i += length;
        }
    }

    public TLV put(String tag, String value) {
        // The tag is upper-cased, so "9f02" and "9F02" name the same entry.
        values.put(tag.toUpperCase(), value.getBytes(StandardCharsets.US_ASCII));
        return this;
    }

    public byte[] toBytes() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Map.Entry<String, byte[]> entry : values.entrySet()) {
            // The key is read back as hex pairs, so a tag needs an even number of hex digits.
            for (int i = 0; i < entry.getKey().length(); i += 2) {
                out.write(Integer.parseInt(entry.getKey().substring(i, i + 2), 16));
            }
            int length = entry.getValue().length;
            // A 300-byte value writes 82 01 2C, 200 bytes write 81 C8, and 5 bytes write 05.
            if (length >= 0x100) {
                out.write(0x82);
                out.write(length >> 8);
            } else if (length >= 0x80) {
                out.write(0x81);
            }
            out.write(length & 0xFF);
            out.write(entry.getValue(), 0, length);
        }
        return out.toByteArray();
    }

    /**
     * The values as text keyed by tag. The tags named as containers hold TLV data themselves, and
     * are given as the text of their own JSON object.
     */
    public JSONObject toJSON(String... containerTags) throws Exception {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, byte[]> entry : values.entrySet()) {
            boolean isContainer = false;
            for (String containerTag : containerTags) {
                // Tags match ignoring case. A nested TLV is read with no containers of its own, so
                // only one level is opened.
                isContainer |= containerTag.equalsIgnoreCase(entry.getKey());
            }
            json.put(entry.getKey(), isContainer ? new TLV(entry.getValue()).toJSON().toString() : new String(entry.getValue(), StandardCharsets.US_ASCII));
        }
        return json;
    }
}
