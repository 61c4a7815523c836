// Stand-in for xUtils' DbUtils (not served on Maven Central): the app only declares a field of it.
package com.lidroid.xutils;

public class DbUtils {
}
