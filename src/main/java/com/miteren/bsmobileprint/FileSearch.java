package com.miteren.bsmobileprint;

import android.support.v7.app.AppCompatActivity;

public class FileSearch extends AppCompatActivity {
}
