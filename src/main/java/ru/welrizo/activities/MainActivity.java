/*
 * Declares an activity that inherits everything from LoadingActivity and adds nothing.
 */
package ru.welrizo.activities;

public class MainActivity extends LoadingActivity {

}
