/*
 * Extends the shared player so that, on live network streams, channel and D-pad up/down step to a
 * neighbouring item chosen by the network browser page.
 */
package local.tvmorph.tv;

import android.view.KeyEvent;

/** Player for network media; on live streams channel and D-pad up/down move to the adjacent item. */
public class NetworkPlayerActivity extends PlayerActivity {
    @Override public boolean dispatchKeyEvent(KeyEvent event){
        int key=event.getKeyCode();
        // Down and up events for these keys are both consumed, but only the first, non-repeated
        // press moves; up means +1.
        if(getIntent().getBooleanExtra("live",false) && (key==KeyEvent.KEYCODE_CHANNEL_UP||key==KeyEvent.KEYCODE_CHANNEL_DOWN||key==KeyEvent.KEYCODE_DPAD_UP||key==KeyEvent.KEYCODE_DPAD_DOWN)){
            if(event.getAction()==KeyEvent.ACTION_DOWN && event.getRepeatCount()==0)
                adjacent(key==KeyEvent.KEYCODE_CHANNEL_UP||key==KeyEvent.KEYCODE_DPAD_UP?1:-1);
            return true;
        }
        return super.dispatchKeyEvent(event);
    }
    @Override protected void adjacent(int delta){
        // Asks the browser page for the adjacent item; the player finishes only if the page
        // returns true, and nothing happens when no browser activity is alive.
        NetworkActivity activity=NetworkOwner.current; if(activity==null||activity.web==null)return;
        activity.runOnUiThread(()->{ if(activity.web!=null) activity.web.evaluateJavascript("window.NetworkUI&&NetworkUI.adjacent("+delta+")",v->{
            if("true".equals(v)) finish(); }); });
    }
}
