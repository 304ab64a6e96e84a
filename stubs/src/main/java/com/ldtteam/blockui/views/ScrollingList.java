package com.ldtteam.blockui.views;

public class ScrollingList {
}
