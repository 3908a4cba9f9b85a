package app.cyvolix.app.printing;

import static org.junit.Assert.*;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules by which a receipt becomes ESC/POS bytes. */
@RunWith(RobolectricTestRunner.class)
public class EscPosTest {

    private static String build(String receipt) throws Exception {
        return new String(EscPos.build(new JSONObject(receipt)), StandardCharsets.ISO_8859_1);
    }

    /** One text line: alignment, bold, size, underline, line spacing, then the text. */
    private static String line(int align, int bold, int size, int underline, int spacing, String text) {
        return "\u001ba" + (char) align + "\u001bE" + (char) bold + "\u001d!" + (char) size + "\u001b-" + (char) underline
                + "\u001b3" + (char) spacing + text + "\u001b-\u0000\n";
    }

    @Test
    public void alignsAndPadsLinesToTheWidth() throws Exception {
        String out = build("{width:8,lines:[{text:'Hi'},{text:'Total',align:'right'},{text:'Mid',align:'center'},"
                + "{text:'Much too long'},{text:'\u2022 2\u00d7 caf\u00e9\u2019s'}]}");
        assertTrue(out.contains(line(1, 0, 0, 0, 34, "Hi      ")));
        assertTrue(out.contains(line(2, 0, 0, 0, 34, "Total")));
        assertTrue(out.contains(line(1, 0, 0, 0, 34, "Mid")));
        assertTrue(out.contains(line(0, 0, 0, 0, 34, "Much too long")));
        assertTrue(out.contains(line(0, 0, 0, 0, 34, "- 2x caf?'s")));
    }

    @Test
    public void bigLinesFillHalfTheWidthWithTallerSpacing() throws Exception {
        String out = build("{width:32,lineSpacing:30,lines:[{text:'Total',big:true,bold:true,underline:true}]}");
        assertTrue(out.startsWith("\u001b@\u001bt\u0000\u001b3\u001e"));
        assertTrue(out.contains(line(1, 1, 0x11, 1, 54, "Total           ")));
    }

    @Test
    public void spacingIsClampedAndFeedsAndGapsUseIt() throws Exception {
        String out = build("{lineSpacing:500,lines:[{kind:'gap'},{kind:'feed'},{kind:'image'}]}");
        assertTrue(out.startsWith("\u001b@\u001bt\u0000\u001b3x\u001bJ<\u001b3\"\n\u001bE"));
        assertTrue(build("{lineSpacing:null}").startsWith("\u001b@\u001bt\u0000\u001b3\""));
    }

    @Test
    public void boxEdgesBecomeDashesAndABottomBeforeARuleIsLeftOut() throws Exception {
        String out = build("{width:4,lines:[{kind:'box-top',text:'+--+'},{kind:'box-row',text:'|ab|'},"
                + "{kind:'box-bottom',text:'+--+'},{kind:'rule',text:'===='}]}");
        assertTrue(out.contains(line(1, 0, 0, 0, 34, "----") + line(1, 0, 0, 0, 34, " ab ")
                + line(1, 0, 0, 0, 34, "====")));
        assertEquals(out.indexOf("----"), out.lastIndexOf("----"));
    }

    @Test
    public void qrCodesArePrintedByThePrinterUnlessARasterIsGiven() throws Exception {
        String out = build("{lines:[{kind:'qr',text:'https://x'},{kind:'qr',text:'no',raster:{width:9,height:1,data:'gIA='}}]}");
        assertTrue(out.contains("\u001ba\u0001\u001d(k\u0004\u00001A2\u0000\u001d(k\u0003\u00001C\u0006\u001d(k\u0003\u00001E1"
                + "\u001d(k\u000c\u00001P0https://x\u001d(k\u0003\u00001Q0\n"));
        assertTrue(out.contains("\u001ba\u0001\u001dv0\u0000\u0002\u0000\u0001\u0000\u0080\u0080\u001bJ\n"));
        assertFalse(out.contains("no"));
    }

    @Test
    public void rasterImagesAreChecked() {
        assertEquals("Receipt image has invalid dimensions.", assertThrows(IllegalArgumentException.class,
                () -> build("{lines:[{kind:'image',raster:{width:577,height:1,data:''}}]}")).getMessage());
        assertEquals("Receipt image is incomplete.", assertThrows(IllegalArgumentException.class,
                () -> build("{lines:[{kind:'image',raster:{width:9,height:1,data:'gA=='}}]}")).getMessage());
    }

    @Test
    public void opensTheDrawerBeforeTheCutOrFeedsWithoutACut() throws Exception {
        assertTrue(build("{drawer:true}").endsWith("\u001ba\u0000\u001bp\u0000\u0019\u00fa\u001dVB\u0003"));
        assertTrue(build("{cut:false}").endsWith("\u001ba\u0000\n\n\n"));
    }
}
