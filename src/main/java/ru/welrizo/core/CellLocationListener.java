/*
 * Turns GSM cell-location changes into a cell record (country code, network code, area and cell
 * id), logs it and hands it to the GPS status controller. Other cell location types are ignored.
 */
package ru.welrizo.core;

import android.content.Context;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import ru.welrizo.datalog_status.GpsStatusController;
import ru.welrizo.storage.TimestampRecord;
import ru.welrizo.util.AppLogger;

final class CellLocationListener extends PhoneStateListener
{
    final Context appContext;

    CellLocationListener(Context context)
    {
        this.appContext = context;
    }

    @Override
    public void onCellLocationChanged(CellLocation location)
    {
        StringBuilder sb = new StringBuilder();

        if (location instanceof GsmCellLocation)
        {
            TelephonyManager tm = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);

            // The operator string is a three-digit country code followed by the network code, so
            // anything shorter than five characters cannot be split.
            String net = tm.getNetworkOperator();

            if (net == null || net.length() < 5)
            {
                AppLogger.getInstance().warn("Can't detect LBS-data!");
                return;
            }

            try
            {
                long mcc = Integer.parseInt(net.substring(0, 3));
                long mnc = Integer.parseInt(net.substring(3));
                GsmCellLocation gsm = (GsmCellLocation) location;
                long        lac = gsm.getLac();
                // Only the low 16 bits of the cell id are kept; for example, 0x1234ABCD becomes
                // 0xABCD (43981).
                long        cid = gsm.getCid() & 0xFFFF;

                sb.append("LBS mcc=").append(mcc).append(" mnc=").append(mnc).append(" lac_id=").append(lac).append(" cell_id=").append(cid).append(" network=").append(net);
                AppLogger.getInstance().debug(sb.toString());

                TimestampRecord cellRecord = new TimestampRecord();
                cellRecord.setMcc(mcc);
                cellRecord.setMnc(mnc);
                cellRecord.setLac(lac);
                cellRecord.setCid(cid);
                GpsStatusController.setLastCellLocation(cellRecord);
            }
            catch (Exception ex)
            {
                // A non-numeric operator string lands here and is reported like a short one.
                AppLogger.getInstance().warn("Can't detect LBS-data!");
            }
        }
    }
}
