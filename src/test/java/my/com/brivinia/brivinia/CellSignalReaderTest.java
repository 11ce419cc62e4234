/*
 * Checks the text CellSignalReader.describeCellSignal builds from a shadow TelephonyManager:
 * carrier name, the registered cell's signal in dBm and its type, joined as key:value pairs with
 * semicolons.
 */
package my.com.brivinia.brivinia;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.telephony.CellInfo;
import android.telephony.TelephonyManager;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;

import my.com.brivinia.brivinia.tasks.CellSignalReader;

public class CellSignalReaderTest extends TaskTestCase {
    /**
     * Sets the operator name and replaces the cell list the shadow returns.
     */
    private void cells(CellInfo... cells) {
        TelephonyManager telephony = activity.getSystemService(TelephonyManager.class);
        shadowOf(telephony).setNetworkOperatorName("Celcom");
        shadowOf(telephony).setAllCellInfo(List.of(cells));
    }

    private static CellInfo lte(boolean registered) {
        // An LTE cell with RSRP -95, which is the dBm value expected in the description.
        return CellInfoLteBuilder.newBuilder().setRegistered(registered)
                .setCellSignalStrength(CellSignalStrengthLteBuilder.newBuilder().setRsrp(-95).build()).build();
    }

    @Test
    public void describesTheRegisteredCell() {
        cells(lte(true));
        assertEquals("carrier:Celcom;dBm:-95;type:LTE", CellSignalReader.describeCellSignal(activity));
    }

    @Test
    public void noRegisteredCellLeavesSignalAndTypeNull() {
        // With no registered cell the carrier is still reported, but dBm and type read null.
        cells(lte(false));
        assertEquals("carrier:Celcom;dBm:null;type:null", CellSignalReader.describeCellSignal(activity));
    }
}
