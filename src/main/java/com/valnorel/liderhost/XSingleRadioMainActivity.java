package com.valnorel.liderhost;

/**
 * The start and the notification's target when the station list holds one station.
 */
public class XSingleRadioMainActivity extends XMultiRadioMainActivity {
}
