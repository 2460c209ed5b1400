/*
 * EnumMap stores and prints these in this declared order, which the stored text follows.
 */
package app.task;

public enum ConsentType {
    ANALYTICS_STORAGE, AD_STORAGE, AD_USER_DATA
}
