/*
 * Shows the activity_columns layout and nothing else, with no state, toolbar setup or data
 * loading.
 */
package sda.dehong.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

import sda.dehong.R;

public class ColumnsActivity extends ActionBarActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_columns);
    }
}
