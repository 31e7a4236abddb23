package com.zalridex.shenlan;

import android.app.Activity;
import android.os.Bundle;

/**
 * The game's start: runs the compliance gate at launch. The engine draws the game and reads the
 * gate through the three calls below.
 */
public class GameActivity extends Activity {
    private final DsGate gate = new DsGate();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        gate.start(this);
    }

    public String stateJson() { return gate.stateJson(); }

    public String diagJson() { return gate.diagJson(); }

    public void retry() { gate.retry(); }
}
