// Stand-in for the Godot host's game activity, which MainActivity opens by name: the engine
// itself is not part of this project, so this activity only shows that the game was reached.
package com.godot.game;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class GodotApp extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView view = new TextView(this);
        view.setText("Godot");
        setContentView(view);
    }
}
