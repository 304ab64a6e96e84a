// Host part: the Java agent (Premain-Class of the stubs jar) that applies the mod's mixins for real with sponge-mixin.
package stubhost;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.mixin.transformer.IMixinTransformerFactory;
import org.spongepowered.asm.service.MixinService;
import org.spongepowered.asm.util.IConsumer;

public final class MixinAgent {
    public static final String CONFIG = "learnbyanalogy.mixins.json";

    private MixinAgent() {
    }

    public static void premain(String args, Instrumentation instrumentation) {
        // Mixin only logs a missing config and then applies nothing, so fail loudly instead.
        if (ClassLoader.getSystemClassLoader().getResource(CONFIG) == null) {
            throw new IllegalStateException("[MixinAgent] " + CONFIG + " is not on the class path");
        }
        MixinBootstrap.init();
        // Integrated client and server in one JVM: without CLIENT the "client" mixins are skipped.
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        Mixins.addConfiguration(CONFIG);
        IConsumer<MixinEnvironment.Phase> phases = AgentMixinService.phaseConsumer();
        if (phases == null) {
            throw new IllegalStateException("[MixinAgent] Mixin did not wire the phase consumer");
        }
        phases.accept(MixinEnvironment.Phase.DEFAULT);
        IMixinTransformerFactory factory = ((AgentMixinService) MixinService.getService()).transformerFactory();
        IMixinTransformer transformer = factory.createTransformer();
        instrumentation.addTransformer(new ClassFileTransformer() {
            @Override
            public byte[] transform(ClassLoader loader, String internalName, Class<?> redefined,
                                    ProtectionDomain domain, byte[] bytes) {
                if (internalName == null || skipped(internalName)) {
                    return null;
                }
                String name = internalName.replace('/', '.');
                try {
                    return transformer.transformClassBytes(name, name, bytes);
                } catch (Throwable t) {
                    // The JVM swallows what a transformer throws; print it so a failed mixin is seen here.
                    System.err.println("[MixinAgent] transforming " + name + " failed: " + t);
                    t.printStackTrace();
                    return null;
                }
            }
        });
    }

    private static boolean skipped(String internalName) {
        return internalName.startsWith("java/") || internalName.startsWith("javax/") || internalName.startsWith("jdk/")
                || internalName.startsWith("sun/") || internalName.startsWith("com/sun/")
                || internalName.startsWith("org/spongepowered/") || internalName.startsWith("org/objectweb/asm/")
                || internalName.startsWith("com/google/") || internalName.startsWith("stubhost/");
    }
}
