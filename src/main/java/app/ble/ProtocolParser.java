/*
 * Carries many public settings fields that nothing in this class reads, a table-driven 16-bit
 * checksum over a byte array, and sendText, which posts text to the Handler given at construction.
 */
package app.ble;

import android.os.Handler;
import android.os.Message;

public class ProtocolParser {
    /**
     * One entry for each of the 256 byte values; crc16 indexes it with a value masked to the range
     * 0..255.
     */
    public int[] crcTable = {0, 50585, 52907, 2866, 55503, 7510, 5732, 54269, 62471, 12702, 15020, 65333, 11464, 59729, 57955, 10234, 44439, 26638, 25404, 42661, 30040, 45249, 48115, 32362, 22928, 39945, 38715, 21154, 33119, 17606, 20468, 35437, 23342, 40631, 38277, 20508, 33761, 18040, 19786, 35027, 44841, 27312, 24962, 42011, 30694, 45695, 47437, 31956, 63161, 13088, 14354, 64907, 11894, 60399, 57565, 9540, 702, 50983, 52245, 2444, 55921, 8168, 5338, 53571, 62405, 13916, 15726, 63735, 11018, 61075, 58785, 8248, 1986, 49755, 51561, 3312, 57101, 6804, 4518, 54335, 24146, 39883, 37113, 21856, 34461, 17156, 18486, 36271, 43605, 28620, 25854, 41319, 29338, 46851, 48177, 31144, 43243, 28018, 26176, 41945, 28708, 46525, 48783, 31510, 23788, 39285, 37447, 22494, 33827, 16826, 19080, 36625, 1404, 49381, 52183, 3662, 56755, 6186, 4888, 54913, 61819, 13538, 16336, 64073, 10676, 60461, 59167, 8838, 41491, 26506, 27832, 43297, 31452, 48965, 46199, 29166, 22036, 37773, 39103, 23846, 36571, 19266, 16496, 34281, 3972, 51741, 49455, 1206, 55115, 4818, 6624, 56441, 64387, 15898, 13608, 61617, 9036, 59093, 60903, 10366, 63805, 15524, 14230, 61967, 8690, 58475, 61273, 10944, 3386, 51363, 50065, 1544, 54773, 4204, 7006, 57031, 21674, 37171, 39425, 24472, 35941, 18940, 17102, 34647, 41133, 25908, 28166, 43935, 30818, 48635, 46793, 29520, 20950, 37967, 40829, 23268, 35097, 19584, 18354, 33323, 42449, 24648, 27514, 44771, 32030, 47239, 46005, 30252, 64577, 14808, 13034, 63347, 9358, 57623, 59941, 12220, 2118, 52703, 50925, 884, 53385, 5392, 7714, 56251, 2808, 53089, 50259, 458, 53815, 6062, 7324, 55557, 65279, 15206, 12372, 62925, 9776, 58281, 59547, 11522, 42863, 25334, 27076, 44125, 32672, 47673, 45323, 29842, 21352, 38641, 40387, 22618, 35751, 20030, 17676, 32917};
    public int password;
    public float battery1Adjustment;
    public float battery2Adjustment;
    public float battery3Adjustment;
    public float battery4Adjustment;
    public byte dischargeCurrentOffset;
    public byte chargeCurrentOffset;
    public float totalOverchargeReleaseVoltage;
    public float cellOverchargeReleaseVoltage;
    public short chargeCurrentLimit;
    public float totalOverDischargeReleaseVoltage;
    public short dischargeCurrentLimit;
    public float cellOverDischargeReleaseVoltage;
    public byte inCurrentZero;
    public byte outCurrentZero;
    public byte batteryCount;
    public byte batteryType;
    public short reservedShort;
    public short extraShort;
    public float batteryCapacity;
    public float balanceStartVoltage;
    public float reservedFloat;
    public float outReferenceVoltage;
    public float inReferenceVoltage;
    public float totalOverDischargeVoltage;
    public float totalOverchargeVoltage;
    public float cellOverDischargeVoltage;
    public float cellOverchargeVoltage;
    public float mosTemperatureLimit;
    public float circuitTemperatureLimit;
    public float temperatureAdjustment;
    public Handler handler;
    public byte headerByte;
    public float balanceDifferential;

    /**
     * headerByte starts at 90 and balanceDifferential at 0.05; the remaining settings fields keep
     * Java's zero defaults until set from outside.
     */
    public ProtocolParser(Handler handler, int password) {
        this.handler = handler;
        this.password = password;
        this.headerByte = 90;
        this.balanceDifferential = 0.05f;
    }

    /**
     * For each of the first count bytes, the register shifted right by 7 is XORed with the byte
     * and masked to 0..255 to pick a table entry, which is XORed with the register shifted left by
     * 8 and cut to 16 bits. Negative bytes are sign-extended, but the & 255 drops the extra bits.
     * The register starts at 16 and the result is doubled, so it ranges over 0..131070 and count 0
     * returns 32. count must not exceed data.length.
     */
    public int crc16(int count, byte[] data) {
        int res = 16;
        for (int index = 0; index < count; index++) {
            res = (this.crcTable[((res >> 7) ^ data[index]) & 255] ^ (res << 8)) & 65535;
        }
        return res * 2;
    }

    public void sendText(String msg) {
        // Message.obtain takes a message from the shared pool. what 7 tags it for the handler,
        // which gets the text in obj and handles it on the handler's own thread.
        Message message = Message.obtain();
        message.what = 7;
        message.obj = msg;
        this.handler.sendMessage(message);
    }
}
