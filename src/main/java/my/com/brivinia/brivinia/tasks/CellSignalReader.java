/*
 * Builds a one-line text summary of the phone's mobile network from TelephonyManager: the operator
 * name, plus the signal strength in dBm and the radio type of the registered cell. It is a single
 * static call and keeps no state between calls.
 */
package my.com.brivinia.brivinia.tasks;

import android.content.Context;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.TelephonyManager;

import java.util.List;

public class CellSignalReader {
    /**
     * Returns a string such as "carrier:X;dBm:-95;type:LTE". If no registered cell of the four
     * handled kinds is found, dBm and type stay null and print as the word null, e.g.
     * "carrier:X;dBm:null;type:null".
     */
    public static String describeCellSignal(Context context) {
        String dBm = null;
        String carrier = null;
        String type = null;

        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        carrier = tm.getNetworkOperatorName();  // name of current registered operator

        // getAllCellInfo may return null; the check below turns that into the null-valued result
        // instead of an exception.
        List<CellInfo> cellInfos = tm.getAllCellInfo();

        if (cellInfos != null) {
            // the last registered cell in the list wins
            for (int i = 0; i < cellInfos.size(); i++) {
                if (cellInfos.get(i).isRegistered()) {
                    // A registered cell of any other CellInfo subclass matches none of these
                    // branches and leaves the earlier values in place.
                    if (cellInfos.get(i) instanceof CellInfoWcdma) {
                        CellInfoWcdma cellInfoWcdma = (CellInfoWcdma) cellInfos.get(i);
                        CellSignalStrengthWcdma cellSignalStrengthWcdma = cellInfoWcdma.getCellSignalStrength();
                        // Appending an empty string turns the int from getDbm into its decimal
                        // text.
                        dBm = cellSignalStrengthWcdma.getDbm() + "";
                        type = "WCDMA";
                    } else if (cellInfos.get(i) instanceof CellInfoGsm) {
                        CellInfoGsm cellInfoGsm = (CellInfoGsm) cellInfos.get(i);
                        CellSignalStrengthGsm cellSignalStrengthGsm = cellInfoGsm.getCellSignalStrength();
                        dBm = cellSignalStrengthGsm.getDbm() + "";
                        type = "GSM";
                    } else if (cellInfos.get(i) instanceof CellInfoLte) {
                        CellInfoLte cellInfoLte = (CellInfoLte) cellInfos.get(i);
                        CellSignalStrengthLte cellSignalStrengthLte = cellInfoLte.getCellSignalStrength();
                        dBm = cellSignalStrengthLte.getDbm() + "";
                        type = "LTE";
                    } else if (cellInfos.get(i) instanceof CellInfoCdma) {
                        CellInfoCdma cellInfoCdma = (CellInfoCdma) cellInfos.get(i);
                        CellSignalStrengthCdma cellSignalStrengthCdma = cellInfoCdma.getCellSignalStrength();
                        dBm = cellSignalStrengthCdma.getDbm() + "";
                        type = "CDMA";
                    }
                }
            }
        }
        return "carrier:" + carrier + ";dBm:" + dBm + ";type:" + type;
    }
}
