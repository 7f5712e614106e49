/*
 * ShortcutActivity subclass that adds no members and inherits all its behavior.
 */
package com.x0.strai.frep;

public class TaskerEditActivity extends ShortcutActivity {
}
