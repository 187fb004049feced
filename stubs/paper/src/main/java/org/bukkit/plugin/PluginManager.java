package org.bukkit.plugin;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.stream.Stream;

import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.server.PluginDisableEvent;
import org.bukkit.event.server.PluginEnableEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Stand-in for Paper's PluginManager: loads the jars of a plugins folder, enables them in
 * dependency order, hands events to listeners by priority and keeps plugin.yml's commands and
 * the permissions it gives everyone.
 */
public final class PluginManager {
    private record Registration(Class<? extends Event> type, EventPriority priority, boolean ignoreCancelled,
                                Plugin plugin, Listener listener, EventExecutor executor) {
    }

    private final Map<String, JavaPlugin> plugins = new LinkedHashMap<>();
    private final List<PluginClassLoader> loaders = new ArrayList<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Set<String> defaultPermissions = ConcurrentHashMap.newKeySet();
    private final List<Registration> listeners = new CopyOnWriteArrayList<>();

    /** Every jar with a plugin.yml; a plugin goes after those it depends or soft-depends on. */
    public void loadPlugins(File folder) throws IOException {
        List<PluginDescriptionFile> pending = new ArrayList<>();
        Map<PluginDescriptionFile, File> jars = new HashMap<>();
        File[] files = folder.listFiles((directory, name) -> name.endsWith(".jar"));
        for (File file : files == null ? new File[0] : files) {
            try (JarFile jar = new JarFile(file)) {
                YamlConfiguration yaml = new YamlConfiguration();
                yaml.load(new InputStreamReader(jar.getInputStream(jar.getEntry("plugin.yml")), StandardCharsets.UTF_8));
                PluginDescriptionFile description = new PluginDescriptionFile(yaml);
                pending.add(description);
                jars.put(description, file);
            }
        }
        while (!pending.isEmpty()) {
            PluginDescriptionFile next = pending.stream()
                    .filter(candidate -> Stream.concat(candidate.getDepend().stream(), candidate.getSoftDepend().stream())
                            .noneMatch(name -> pending.stream().anyMatch(other -> other.getName().equals(name))))
                    .findFirst().orElse(pending.get(0));
            pending.remove(next);
            if (!plugins.keySet().containsAll(next.getDepend())) {
                Bukkit.getServer().print("Could not load " + next.getName() + ": missing dependency " + next.getDepend());
                continue;
            }
            load(next, jars.get(next), folder);
        }
        // Paper's loadPlugins only loads and returns the plugins; this stub also enables all of
        // them here, in load order.
        plugins.values().forEach(this::enablePlugin);
    }

    private void load(PluginDescriptionFile description, File jar, File folder) throws IOException {
        PluginClassLoader loader = new PluginClassLoader(jar.toURI().toURL());
        try {
            JavaPlugin plugin = (JavaPlugin) loader.loadClass(description.getMain()).getDeclaredConstructor().newInstance();
            plugin.init(description, new File(folder, description.getName()), logger(description.getName()));
            loaders.add(loader);
            plugins.put(description.getName(), plugin);
            description.getCommands().forEach((name, settings) -> commands.put(String.valueOf(name),
                    new PluginCommand(settings instanceof Map<?, ?> map && map.get("usage") != null
                            ? String.valueOf(map.get("usage")) : null, plugin)));
            description.getPermissions().forEach((name, settings) -> {
                // Only default: true is kept; Paper also grants the op and not op defaults.
                if (settings instanceof Map<?, ?> map && Boolean.TRUE.equals(map.get("default"))) {
                    defaultPermissions.add(String.valueOf(name));
                }
            });
        } catch (ReflectiveOperationException | LinkageError | ClassCastException error) {
            Bukkit.getServer().print("Could not load " + description.getName() + ": " + error);
        }
    }

    private static Logger logger(String name) {
        return new Logger(name, null) {
            @Override
            public void log(LogRecord record) {
                Bukkit.getServer().print("[" + name + "] "
                        + (record.getLevel() == Level.INFO ? "" : record.getLevel() + ": ") + record.getMessage()
                        + (record.getThrown() == null ? "" : " (" + record.getThrown() + ")"));
            }
        };
    }

    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    /**
     * Paper returns a Plugin array here, not a list.
     */
    public List<JavaPlugin> getPlugins() {
        return List.copyOf(plugins.values());
    }

    /**
     * Paper's PluginManager has no getCommand; plugins there reach their commands through
     * JavaPlugin.getCommand.
     */
    public PluginCommand getCommand(String name) {
        return commands.get(name);
    }

    /** A failing onEnable leaves the plugin disabled, as on a server. */
    public void enablePlugin(Plugin plugin) {
        JavaPlugin javaPlugin = (JavaPlugin) plugin;
        if (javaPlugin.isEnabled()) {
            return;
        }
        javaPlugin.setEnabled(true);
        try {
            javaPlugin.onEnable();
        } catch (RuntimeException | LinkageError error) {
            Bukkit.getServer().print("Error enabling " + plugin.getName() + ": " + error);
            error.printStackTrace();
            disablePlugin(plugin);
            return;
        }
        callEvent(new PluginEnableEvent(plugin));
    }

    /** Its listeners and services go with it. */
    public void disablePlugin(Plugin plugin) {
        JavaPlugin javaPlugin = (JavaPlugin) plugin;
        if (!javaPlugin.isEnabled()) {
            return;
        }
        try {
            javaPlugin.onDisable();
        } catch (RuntimeException | LinkageError error) {
            Bukkit.getServer().print("Error disabling " + plugin.getName() + ": " + error);
        }
        javaPlugin.setEnabled(false);
        listeners.removeIf(registration -> registration.plugin() == plugin);
        Bukkit.getServicesManager().unregisterAll(plugin);
        // Paper fires this event before onDisable, while the plugin still listens; here its
        // listeners are already removed.
        callEvent(new PluginDisableEvent(plugin));
    }

    /** Whether a plugin.yml gives the permission to everyone ("default: true"). */
    public boolean isDefaultPermission(String permission) {
        return defaultPermissions.contains(permission);
    }

    /** Every public method with @EventHandler and one event parameter. */
    public void registerEvents(Listener listener, Plugin plugin) {
        // Paper also takes non-public declared methods and reports malformed @EventHandler
        // methods; this stub takes public ones only and skips bad ones silently.
        for (Method method : listener.getClass().getMethods()) {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            if (handler != null && method.getParameterCount() == 1
                    && Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                method.setAccessible(true);
                registerEvent(method.getParameterTypes()[0].asSubclass(Event.class), listener, handler.priority(),
                        (target, event) -> method.invoke(target, event), plugin, handler.ignoreCancelled());
            }
        }
    }

    public void registerEvent(Class<? extends Event> event, Listener listener, EventPriority priority,
                              EventExecutor executor, Plugin plugin, boolean ignoreCancelled) {
        // Paper refuses a registration from a plugin that is not enabled; this stub accepts it.
        listeners.add(new Registration(event, priority, ignoreCancelled, plugin, listener, executor));
    }

    /** Listeners of the event's class or a superclass, LOWEST first; a listener's failure is logged. */
    public void callEvent(Event event) {
        // Unlike Paper, this stub fires on any thread and hands the event to the listeners of
        // every superclass, with no handler lists.
        listeners.stream().sorted(Comparator.comparing(Registration::priority)).forEach(registration -> {
            if (!registration.type().isInstance(event) || registration.ignoreCancelled()
                    && event instanceof Cancellable cancellable && cancellable.isCancelled()) {
                return;
            }
            try {
                registration.executor().execute(registration.listener(), event);
            } catch (Exception error) {
                Throwable cause = error instanceof InvocationTargetException invocation ? invocation.getCause() : error;
                Bukkit.getServer().print("Could not pass " + event.getClass().getSimpleName() + " to "
                        + registration.plugin().getName() + ": " + cause);
            }
        });
    }

    /**
     * A plugin's classes come from its own jar first, then from the server, then from the other
     * plugins.
     */
    private final class PluginClassLoader extends URLClassLoader {
        PluginClassLoader(URL jar) {
            super(new URL[] {jar}, PluginManager.class.getClassLoader());
        }

        /**
         * Bukkit asks the server's loader before the plugin's own jar; this stub looks in the jar
         * first.
         */
        @Override
        protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
            try {
                return loadOwn(name);
            } catch (ClassNotFoundException notOwn) {
                try {
                    return getParent().loadClass(name);
                } catch (ClassNotFoundException notServer) {
                    for (PluginClassLoader other : loaders) {
                        try {
                            if (other != this) {
                                return other.loadOwn(name);
                            }
                        } catch (ClassNotFoundException notThere) {
                            // The next plugin may have it.
                        }
                    }
                    throw notServer;
                }
            }
        }

        Class<?> loadOwn(String name) throws ClassNotFoundException {
            synchronized (getClassLoadingLock(name)) {
                Class<?> loaded = findLoadedClass(name);
                return loaded != null ? loaded : findClass(name);
            }
        }

        @Override
        public URL getResource(String name) {
            URL own = findResource(name);
            return own != null ? own : super.getResource(name);
        }
    }
}
