package org.alvezo.picker;

/***
 *
 * Define intent actions and extras used by the picker.
 *
 */
public class IntentAction {
    /**
     * A separate action string from ACTION_PICK, so a receiver can tell a multiple-item request
     * from a single-item one.
     */
    public static final String ACTION_PICK = "alvezo.intent.action.PICK";

    public static final String ACTION_MULTIPLE_PICK = "alvezo.intent.action.MULTIPLE_PICK";

    public static final String EXTRA_DATA = "alvezo.intent.extra.DATA";

}
