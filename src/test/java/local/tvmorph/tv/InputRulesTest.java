/*
 * Checks the input rules without a running TV. TvSourceKind.type maps three flags, a label and an
 * input id to a kind. AndroidInputs.collect turns the inputs a TvInputs helper installs into
 * ordered JSON rows. SourceSelectorPolicy ranks activity class names as source pickers.
 */
package local.tvmorph.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.media.tv.TvInputInfo;
import android.media.tv.TvInputManager;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.TvInputs;

/** How inputs are kinded and ordered, and which system activities count as source pickers. */
@RunWith(RobolectricTestRunner.class)
public class InputRulesTest {
    @Test public void sourceKindComesFromDeclarationThenTextThenRole() {
        // The first flag alone gives HDMI even for a label like Game. With the second flag the
        // label decides: Hdmi2 gives HDMI and Antenna gives TV. With no flag an id naming an Hdmi
        // service still gives HDMI, the third flag gives EXTERNAL, and nothing matching gives an
        // empty kind.
        assertEquals("HDMI", TvSourceKind.type(true, false, false, "Game", "com.x/.In/HW1"));
        assertEquals("HDMI", TvSourceKind.type(false, true, false, "Hdmi2", "com.x/.Tuner/HW1"));
        assertEquals("HDMI", TvSourceKind.type(false, false, false, "", "com.x/.HdmiService/HW5"));
        assertEquals("TV", TvSourceKind.type(false, true, false, "Antenna", "com.x/.Tuner/HW0"));
        assertEquals("EXTERNAL", TvSourceKind.type(false, false, true, "Console", "com.x/.In/HW2"));
        assertEquals("", TvSourceKind.type(false, false, false, "Stream", "com.x/.App"));
    }

    @Test public void rowsAreTvFirstThenByKindAndPortWithOneRowPerPort() throws Exception {
        TvInputs inputs = TvInputs.install();
        int on = TvInputManager.INPUT_STATE_CONNECTED;
        // The number after the type orders ports: HDMI 1 at 5 comes before HDMI 3 at 7, although
        // HDMI 3 was added first.
        String hdmi3 = inputs.add("com.example.tvinput/.HdmiInputService", TvInputInfo.TYPE_HDMI, 7, "HDMI 3", on, null);
        // A device behind HDMI 3 (HDMI-CEC) is not a port of its own.
        inputs.add("com.example.tvinput/.HdmiInputService", TvInputInfo.TYPE_HDMI, 70, "Player", on, hdmi3);
        String console = inputs.add("com.example.tvinput/.OtherService", TvInputInfo.TYPE_OTHER, 9, "Console", on, null);
        String av = inputs.add("com.example.tvinput/.AvService", TvInputInfo.TYPE_COMPOSITE, 8, "AV", on, null);
        String hdmi1 = inputs.add("com.example.tvinput/.HdmiInputService", TvInputInfo.TYPE_HDMI, 5, "HDMI 1", on, null);
        String tuner = inputs.add("com.example.tvinput/.TunerService", TvInputInfo.TYPE_TUNER, 0, "Tuner", on, null);
        JSONArray rows = AndroidInputs.collect(RuntimeEnvironment.getApplication());
        // Six inputs give five rows: the tuner, then the composite AV, then the TYPE_OTHER
        // console, then the HDMI ports by number, with the child device left out.
        String[] order = {tuner, av, console, hdmi1, hdmi3};
        assertEquals(order.length, rows.length());
        for (int i = 0; i < order.length; i++) assertEquals(order[i], rows.getJSONObject(i).getString("id"));
        // The tuner row is titled Live TV and is not a passthrough; the TYPE_OTHER console has
        // type EXTERNAL.
        assertEquals("Live TV", rows.getJSONObject(0).getString("title"));
        assertFalse(rows.getJSONObject(0).getBoolean("passthrough"));
        assertEquals("EXTERNAL", rows.getJSONObject(2).getString("type"));
    }

    @Test public void sourcePickersAreKnownByClassNameAndRanked() {
        // A SourcePickerActivity in a tv package ranks 3, a TvInputActivity there ranks 2, and the
        // same class under a settings package ranks 1.
        assertEquals(3, SourceSelectorPolicy.rank("com.vendor.tv.SourcePickerActivity"));
        assertEquals(2, SourceSelectorPolicy.rank("com.vendor.tv.TvInputActivity"));
        assertEquals(1, SourceSelectorPolicy.rank("com.vendor.settings.TvInputActivity"));
        // Settings screens for other things and plain activities are never pickers.
        assertFalse(SourceSelectorPolicy.matches("com.vendor.factory.SourcePickerActivity"));
        assertFalse(SourceSelectorPolicy.matches("com.android.tv.settings.ExternalSourcesActivity"));
        assertFalse(SourceSelectorPolicy.matches("com.vendor.tv.MainActivity"));
        // A null class name ranks 0.
        assertEquals(0, SourceSelectorPolicy.rank(null));
    }
}
