/*
 * Choices for the client uiLanguageMode setting, which defaults to AUTO.
 */
package com.velvalix.learnbyanalogy.config;

public enum UiLanguageMode
{
    AUTO,
    ZH_CN,
    EN_US
}
