/*
 * Shows a yes/no prompt until the user taps yes, then saves that answer in private preferences so
 * later launches go straight to the Godot activity. That activity is found by class name at
 * runtime; if it cannot be found, the stack trace is printed and the prompt stays open.
 */
package com.example.plugin

import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.widget.Button

import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

class MainActivity : AppCompatActivity() {
    private lateinit var sharedPreferences: SharedPreferences
     var boolValue = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        sharedPreferences = getSharedPreferences("MyPrefs", MODE_PRIVATE)
        // Defaults to false, so a first launch or cleared app data shows the buttons.
        boolValue = sharedPreferences.getBoolean("boolKey", false)
        setContentView(R.layout.activity_main)
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main)) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            insets
        }
        // When the flag is already set, the yes button gets no listener, since this screen is
        // about to close.
        if (boolValue){
            gotoGodotApp()
        }
        else{
            findViewById<Button>(R.id.yes).setOnClickListener {

                boolValue = true
                val editor = sharedPreferences.edit()
                editor.putBoolean("boolKey", boolValue)
                editor.apply()
                gotoGodotApp()
                finish()
            }

        }

        // Registered on both paths; tapping no only closes this screen and stores nothing.
        findViewById<Button>(R.id.no).setOnClickListener{
            quitgodot()
        }
    }

    private fun gotoGodotApp() {
        try {
            // The Godot activity is resolved by name at runtime
            val godotAppClass: Class<*> = Class.forName("com.godot.game.GodotApp")
            val intent = Intent(this, godotAppClass)
            startActivity(intent)
            finish()
        } catch (e: ClassNotFoundException) {
            e.printStackTrace()
        }
    }

    private fun quitgodot() {

        finish()
    }

}
