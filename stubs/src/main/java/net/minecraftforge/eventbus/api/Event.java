// Stand-in for Forge's Event (net.minecraftforge.eventbus.api); base type for the stand-in events.
package net.minecraftforge.eventbus.api;

public class Event {
}
