/*
 * Checks the EMV and parameter commands of QPOSService against the configuration held by a
 * PosBench rule. Each reply is read with bench.first for the named callback, and where it matters
 * the stored state in bench.config is checked as well. Application, flag and CA key operations
 * each answer one boolean on onReturnUpdateEMVResult or onReturnUpdateEMVRIDResult. Custom
 * segments and terminal parameters are read back through onReturnCustomConfigResult, whose
 * arguments are a success flag and a hex value.
 */
package com.gardazo.xpos;

import static com.gardazo.xpos.CustomParamTransfer.CustomParamSeg.CUSTOM_PARAM_SEG_CUSTOM1;
import static com.gardazo.xpos.CustomParamTransfer.CustomParamSeg.CUSTOM_PARAM_SEG_EMV_APP;
import static com.gardazo.xpos.QPOSService.EMVDataOperation.Add;
import static com.gardazo.xpos.QPOSService.EMVDataOperation.AttainList;
import static com.gardazo.xpos.QPOSService.EMVDataOperation.Clear;
import static com.gardazo.xpos.QPOSService.EMVDataOperation.Delete;
import static com.gardazo.xpos.QPOSService.EMVDataOperation.getEmv;
import static com.gardazo.xpos.QPOSService.EMVDataOperation.update;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** X7: EMV applications, CA keys and terminal data; parameter segments; terminal parameters. */
@RunWith(RobolectricTestRunner.class)
public class PosParamsTest {

    @Rule
    public final PosBench bench = new PosBench();

    /**
     * Each EMV application or flag operation reports one boolean, taken here with bench.first.
     */
    private Object emvResult() throws InterruptedException {
        return bench.first("onReturnUpdateEMVResult");
    }

    @Test
    public void keepsTheEmvApplicationsKeysAndTerminalData() throws Exception {
        // Adds an application from TLV data; tag 9F06 holds the AID, which Delete matches on
        // below.
        bench.pos.updateEmv(Add, "9F0607A00000000310109F0902008C");
        assertEquals(true, emvResult());
        bench.pos.updateEmv(AttainList, "");
        assertEquals(true, emvResult());
        // Deleting an AID that was never added answers false and leaves the single stored
        // application in place.
        bench.pos.updateEmv(Delete, "9F0607A0000000041010");
        assertEquals(false, emvResult());
        assertEquals(1, bench.config.apps.size());
        bench.pos.updateEmv(Delete, "9F0607A0000000031010");
        assertEquals(true, emvResult());
        assertTrue(bench.config.apps.isEmpty());

        // 9F1B reads false until updateEmvFlag sets the flag and false again once it is cleared,
        // so the flag alone drives the answer.
        bench.pos.checkEmvResult(getEmv, "9F1B");
        assertEquals(false, emvResult());
        bench.pos.updateEmvFlag(update, true);
        assertEquals(true, emvResult());
        bench.pos.checkEmvResult(getEmv, "9F1B");
        assertEquals(true, emvResult());
        bench.pos.updateEmvFlag(update, false);
        assertEquals(true, emvResult());
        bench.pos.checkEmvResult(getEmv, "9F1B");
        assertEquals(false, emvResult());
        bench.pos.updateEmv(Clear, "");
        assertEquals(true, emvResult());

        String caKey = "9F0605A0000000039F220109DF0203010001";
        bench.pos.updateEmvRid(Add, caKey);
        assertEquals(true, bench.first("onReturnUpdateEMVRIDResult"));
        // An update on the key just added answers false, and the key count stays at one.
        bench.pos.updateEmvRid(update, caKey);
        assertEquals(false, bench.first("onReturnUpdateEMVRIDResult"));
        assertEquals(1, bench.config.caKeys.size());
        bench.pos.updateEmvRid(Delete, caKey);
        assertEquals(true, bench.first("onReturnUpdateEMVRIDResult"));
        assertTrue(bench.config.caKeys.isEmpty());
    }

    @Test
    public void writesAndReadsParameterSegments() throws Exception {
        StringBuilder content = new StringBuilder();
        // 250 bytes written as hex 00 to F9, so each byte's position shows in the read-back.
        for (int i = 0; i < 250; i++) {
            content.append(String.format("%02X", i));
        }
        assertTrue(bench.pos.writeCustomParam(CUSTOM_PARAM_SEG_CUSTOM1, 0, content.toString()));
        // AAAA at offset 2 replaces bytes 2 and 3 only: the read gives 0001, then AAAA, then the
        // first write again from byte 4, which is hex index 8.
        assertTrue(bench.pos.writeCustomParam(CUSTOM_PARAM_SEG_CUSTOM1, 2, "AAAA"));
        assertTrue(bench.pos.readCustomParam(CUSTOM_PARAM_SEG_CUSTOM1, 0, 250));
        Object[] read = bench.events.await("onReturnCustomConfigResult");
        assertArrayEquals(new Object[]{true, "0001AAAA" + content.substring(8)}, read);

        assertTrue(bench.pos.writeCustomParam(CUSTOM_PARAM_SEG_EMV_APP, 0, "0102030405"));
        // With length 0 the read returns exactly the five bytes just written.
        assertTrue(bench.pos.readCustomParam(CUSTOM_PARAM_SEG_EMV_APP, 0, 0));
        assertEquals("0102030405", bench.events.await("onReturnCustomConfigResult")[1]);
    }

    @Test
    public void setsTheTerminalParametersInEachForm() throws Exception {
        bench.pos.setParams("9F1A020156", 10);
        assertEquals(true, bench.first("onSetParamsResult"));
        // Tag 9F1A with length byte 05 and no value bytes is refused with false.
        bench.pos.setParams("9F1A05", 10);
        assertEquals(false, bench.first("onSetParamsResult"));
        bench.pos.setParamsWithFlag("5F2A020156", 10);
        assertEquals(true, bench.first("onSetParamsResult"));
        bench.pos.setParamsMode("02", 10);
        assertEquals(true, bench.first("onSetParamsResult"));
        // The mode string "02" is kept as the number 2.
        assertEquals(2, bench.config.paramsMode);
        bench.pos.setTerminalAndMerchant("9F1C083132333435363738", "9F1603313233", 10);
        assertEquals(true, bench.first("onSetParamsResult"));

        // Values set through setTerminalAndMerchant come back by tag as their value alone, without
        // tag or length; tag DF01 was never set and gives false and null.
        bench.pos.getCustomConfig("9F1C", 10);
        assertArrayEquals(new Object[]{true, "3132333435363738"}, bench.events.await("onReturnCustomConfigResult"));
        bench.pos.getCustomConfig("9F16", 10);
        assertEquals("313233", bench.events.await("onReturnCustomConfigResult")[1]);
        bench.pos.getCustomConfig("DF01", 10);
        assertArrayEquals(new Object[]{false, null}, bench.events.await("onReturnCustomConfigResult"));
    }
}
