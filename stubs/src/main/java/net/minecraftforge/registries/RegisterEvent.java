// Stand-in for Forge's RegisterEvent (net.minecraftforge.registries); the host posts it on the mod bus to fill every DeferredRegister.
package net.minecraftforge.registries;

import net.minecraftforge.eventbus.api.Event;

public class RegisterEvent extends Event {
}
