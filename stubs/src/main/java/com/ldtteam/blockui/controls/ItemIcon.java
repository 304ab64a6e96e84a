package com.ldtteam.blockui.controls;

public class ItemIcon {
}
