package com.miteren.bsmobileprint;

import android.support.v7.app.AppCompatActivity;

public class ReleaseCode extends AppCompatActivity {
}
