package com.selvevo.VideoOffice.UI;

/**
 * Declared only.
 */
public class UserInfoSidebar
{
}
