/*
 * Publishes the saw's transform rules as recipes to the CraftEngineRecipe plugin's API, reaching
 * that API only through reflection so this plugin also runs when it is absent. publish stores a
 * copy of the rules, finds the API service (caching its class and instance), builds ApiRecipe
 * objects through reflective constructors, and then either registers once, keeping the returned
 * registration handle, or calls replace on that handle. The enable and disable listeners clear the
 * cached class, service and handle whenever CraftEngineRecipe comes or goes, and enabling also
 * republishes the stored rules. shutdown unregisters the handle and clears the same caches.
 */
package dev.che1s.woodworkingsaw;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.server.PluginDisableEvent;
import org.bukkit.event.server.PluginEnableEvent;
import org.bukkit.plugin.Plugin;

final class CerRecipePublisher implements Listener {
    static final String PROVIDER_ID = "woodworkingsaw";
    /**
     * Item id given to the single station item that every published recipe shares.
     */
    static final String WORKSTATION_ID = "woodworkingsaw:saw_table";

    private final WoodworkingSawPlugin plugin;
    /**
     * Last rules passed to publish, kept so onPluginEnable can republish them; empty until the
     * first publish.
     */
    private List<TransformService.Rule> rules = List.of();
    private Class<?> apiClass;
    private Class<?> registrationClass;
    /**
     * Cached service instance and registration handle; a null handle means the next publish
     * registers instead of replacing.
     */
    private Object api;
    private Object registration;
    /**
     * Keeps the missing-service warning to once per CraftEngineRecipe enable; only onPluginEnable
     * resets it.
     */
    private boolean unavailableLogged;

    CerRecipePublisher(WoodworkingSawPlugin plugin) {
        this.plugin = plugin;
    }

    void publish(List<TransformService.Rule> rules) {
        // The copy is stored before the service check, so rules given while CraftEngineRecipe is
        // missing are still published when it enables later.
        this.rules = List.copyOf(rules);
        try {
            Object service = api();
            if (service == null) {
                return;
            }
            List<Object> recipes = recipes(this.rules);
            // The first successful publish registers, and later ones swap the recipe list on the
            // same handle; clearing the handle elsewhere makes the next publish register afresh.
            if (registration == null) {
                // findMethod matches only name and parameter count, so the first public
                // three-argument register is used.
                Method register = findMethod(service.getClass(), "register", 3);
                registration = register.invoke(service, plugin, PROVIDER_ID, recipes);
                plugin.getLogger().info(plugin.language().text("logs.cer-api-connected", "count", Integer.toString(recipes.size())));
            } else {
                Method replace = findMethod(registrationType(), "replace", 1);
                replace.invoke(registration, recipes);
            }
        } catch (ClassNotFoundException ignored) {
            // CER API classes are not present; nothing to publish.
        } catch (ReflectiveOperationException | RuntimeException error) {
            // Method.invoke wraps exceptions thrown inside the API in InvocationTargetException,
            // so the wrapped cause is logged instead; a null message is logged as the text "null".
            Throwable cause = error instanceof InvocationTargetException invocation && invocation.getCause() != null
                    ? invocation.getCause()
                    : error;
            plugin.getLogger().warning(plugin.language().text("logs.cer-api-failed", "error", String.valueOf(cause.getMessage())));
        }
    }

    /**
     * Does nothing if never registered; the finally block clears the caches even when unregister
     * fails, so a later publish looks everything up again.
     */
    void shutdown() {
        if (registration == null) {
            return;
        }
        try {
            findMethod(registrationType(), "unregister", 0).invoke(registration);
        } catch (ReflectiveOperationException | RuntimeException error) {
            plugin.getLogger().warning(plugin.language().text("logs.cer-api-failed", "error", String.valueOf(error.getMessage())));
        } finally {
            registration = null;
            api = null;
            apiClass = null;
            registrationClass = null;
        }
    }

    @EventHandler
    public void onPluginEnable(PluginEnableEvent event) {
        // Only the plugin named exactly CraftEngineRecipe matters here.
        if (!event.getPlugin().getName().equals("CraftEngineRecipe")) {
            return;
        }
        // All cached lookups are dropped so the class, service and registration are resolved again
        // from the plugin instance now enabled, and the unavailable warning may show again.
        api = null;
        apiClass = null;
        registration = null;
        registrationClass = null;
        unavailableLogged = false;
        publish(rules);
    }

    @EventHandler
    public void onPluginDisable(PluginDisableEvent event) {
        if (!event.getPlugin().getName().equals("CraftEngineRecipe")) {
            return;
        }
        // Disabling only forgets the handle and caches without calling unregister; the stored
        // rules remain for the next enable.
        registration = null;
        registrationClass = null;
        api = null;
        apiClass = null;
    }

    /**
     * Returns null when CraftEngineRecipe is missing or disabled, which makes publish return
     * quietly. The API class is loaded through that plugin's class loader without initialising it;
     * a ClassNotFoundException reaches publish, which ignores it.
     */
    private Object api() throws ClassNotFoundException, ReflectiveOperationException {
        if (api != null) {
            return api;
        }
        Plugin cer = Bukkit.getPluginManager().getPlugin("CraftEngineRecipe");
        if (cer == null || !cer.isEnabled()) {
            return null;
        }
        if (apiClass == null) {
            apiClass = Class.forName(
                    "dev.che1s.craftenginerecipe.api.CerRecipeApi",
                    false,
                    cer.getClass().getClassLoader()
            );
            int version = apiClass.getField("API_VERSION").getInt(null);
            // Only API version 1 is accepted. The class is not kept, so every publish checks again,
            // and the IllegalStateException reaches the warning log in publish.
            if (version != 1) {
                apiClass = null;
                throw new IllegalStateException("Unsupported CER API version " + version);
            }
        }
        // The service comes from Bukkit's ServicesManager; null means the plugin is enabled but no
        // provider is registered, and the warning is logged only once.
        api = Bukkit.getServicesManager().load(apiClass);
        if (api == null && !unavailableLogged) {
            unavailableLogged = true;
            plugin.getLogger().warning(plugin.language().text("logs.cer-api-unavailable"));
        }
        return api;
    }

    /**
     * Loads the nested Registration type from the API class's loader; it depends on apiClass being
     * set, which holds whenever a registration exists because a registration is only obtained
     * after api() succeeds.
     */
    private Class<?> registrationType() throws ClassNotFoundException {
        if (registrationClass == null) {
            registrationClass = Class.forName(apiClass.getName() + "$Registration", false, apiClass.getClassLoader());
        }
        return registrationClass;
    }

    /**
     * One station item with a localized name and amount 1 is built once and shared by every
     * recipe; each rule adds one recipe with one ingredient, one result and a note.
     */
    private List<Object> recipes(List<TransformService.Rule> rules) throws ReflectiveOperationException {
        List<Object> recipes = new ArrayList<>(rules.size());
        Object station = apiItem(WORKSTATION_ID, localized(
                "<gold>Saw Table</gold>",
                "<gold>\u952f\u6728\u53f0</gold>",
                "<gold>\u6728\u5de5\u53f0</gold>",
                "<gold>\ubaa9\uacf5 \uc791\uc5c5\ub300</gold>",
                "<gold>\u92f8\u6728\u53f0</gold>",
                "<gold>S\u00e4getisch</gold>",
                "<gold>Table de sciage</gold>",
                "<gold>Mesa de aserrado</gold>",
                "<gold>\u0421\u0442\u043e\u043b\u044f\u0440\u043d\u044b\u0439 \u0432\u0435\u0440\u0441\u0442\u0430\u043a</gold>"
        ), List.of(), 1);
        for (TransformService.Rule rule : rules) {
            // Ingredient and result use the materials' namespaced keys as item ids and carry no
            // display name.
            Object ingredient = apiItem(rule.source().getKey().toString(), null, List.of(), rule.inputAmount());
            Object result = apiItem(rule.target().getKey().toString(), null, List.of(), rule.outputAmount());
            Object note = note(rule);
            // getConstructor needs the exact parameter types, so this array must match the
            // ApiRecipe constructor's signature.
            recipes.add(construct(
                    "ApiRecipe",
                    new Class<?>[] {String.class, apiClass("ApiItem"), List.class, List.class, apiClass("ApiNote")},
                    recipeId(rule.source()),
                    station,
                    List.of(ingredient),
                    List.of(result),
                    note
            ));
        }
        return recipes;
    }

    /**
     * Builds the note shown with one recipe: a localized title plus two localized lines, the first
     * an instruction and the second the rule's amounts.
     */
    private Object note(TransformService.Rule rule) throws ReflectiveOperationException {
        Map<String, String> name = localized(
                "Saw Table conversion",
                "\u952f\u6728\u53f0\u8f6c\u5316",
                "\u6728\u5de5\u53f0\u52a0\u5de5",
                "\ubaa9\uacf5 \uc791\uc5c5\ub300 \uac00\uacf5",
                "\u92f8\u6728\u53f0\u8f49\u63db",
                "Verarbeitung am S\u00e4getisch",
                "Transformation \u00e0 la table de sciage",
                "Transformaci\u00f3n en mesa de aserrado",
                "\u041e\u0431\u0440\u0430\u0431\u043e\u0442\u043a\u0430 \u043d\u0430 \u0441\u0442\u043e\u043b\u044f\u0440\u043d\u043e\u043c \u0432\u0435\u0440\u0441\u0442\u0430\u043a\u0435"
        );
        // Uses the same nine locale keys, in the same order, as localized; markup tags are passed
        // through as plain text.
        Map<String, String> lore = new LinkedHashMap<>();
        lore.put("en_US", "<gray>Right-click the saw table while holding an item.</gray>");
        lore.put("zh_CN", "<gray>\u624b\u6301\u7269\u54c1\u53f3\u952e\u952f\u6728\u53f0</gray>");
        lore.put("ja_JP", "<gray>\u30a2\u30a4\u30c6\u30e0\u3092\u6301\u3063\u3066\u6728\u5de5\u53f0\u3092\u53f3\u30af\u30ea\u30c3\u30af\u3057\u307e\u3059\u3002</gray>");
        lore.put("ko_KR", "<gray>\uc544\uc774\ud15c\uc744 \ub4e4\uace0 \ubaa9\uacf5 \uc791\uc5c5\ub300\ub97c \uc6b0\ud074\ub9ad\ud558\uc138\uc694.</gray>");
        lore.put("zh_TW", "<gray>\u624b\u6301\u7269\u54c1\u53f3\u9375\u92f8\u6728\u53f0</gray>");
        lore.put("de_DE", "<gray>Rechtsklick auf den S\u00e4getisch mit einem Gegenstand in der Hand.</gray>");
        lore.put("fr_FR", "<gray>Clic droit sur la table de sciage en tenant un objet.</gray>");
        lore.put("es_ES", "<gray>Haz clic derecho en la mesa de aserrado con un objeto en la mano.</gray>");
        lore.put("ru_RU", "<gray>\u0429\u0451\u043b\u043a\u043d\u0438\u0442\u0435 \u043f\u0440\u0430\u0432\u043e\u0439 \u043a\u043d\u043e\u043f\u043a\u043e\u0439 \u043f\u043e \u0441\u0442\u043e\u043b\u044f\u0440\u043d\u043e\u043c\u0443 \u0432\u0435\u0440\u0441\u0442\u0430\u043a\u0443 \u0441 \u043f\u0440\u0435\u0434\u043c\u0435\u0442\u043e\u043c \u0432 \u0440\u0443\u043a\u0435.</gray>");

        Map<String, String> amount = new LinkedHashMap<>();
        // The amounts are spliced into every locale's text; for inputAmount 1 and outputAmount 4
        // the en_US line reads "Consumes <white>1</white> and produces <white>4</white> per
        // conversion." inside gray tags.
        amount.put("en_US", "<gray>Consumes <white>" + rule.inputAmount() + "</white> and produces <white>"
                + rule.outputAmount() + "</white> per conversion.</gray>");
        amount.put("zh_CN", "<gray>\u6bcf\u6b21\u6d88\u8017 <white>" + rule.inputAmount()
                + "</white>\uff0c\u4ea7\u51fa <white>" + rule.outputAmount() + "</white>\u3002</gray>");
        amount.put("ja_JP", "<gray>1 \u56de\u306b\u3064\u304d <white>" + rule.inputAmount()
                + "</white> \u500b\u3092\u6d88\u8cbb\u3057\u3001<white>" + rule.outputAmount()
                + "</white> \u500b\u3092\u751f\u7523\u3057\u307e\u3059\u3002</gray>");
        amount.put("ko_KR", "<gray>\uac00\uacf5\ud560 \ub54c\ub9c8\ub2e4 <white>" + rule.inputAmount()
                + "</white>\uac1c\ub97c \uc18c\ube44\ud558\uace0 <white>" + rule.outputAmount()
                + "</white>\uac1c\ub97c \uc0dd\uc0b0\ud569\ub2c8\ub2e4.</gray>");
        amount.put("zh_TW", "<gray>\u6bcf\u6b21\u6d88\u8017 <white>" + rule.inputAmount()
                + "</white>\uff0c\u7522\u51fa <white>" + rule.outputAmount() + "</white>\u3002</gray>");
        amount.put("de_DE", "<gray>Verbraucht pro Verarbeitung <white>" + rule.inputAmount()
                + "</white> und erzeugt <white>" + rule.outputAmount() + "</white>.</gray>");
        amount.put("fr_FR", "<gray>Consomme <white>" + rule.inputAmount() + "</white> et produit <white>"
                + rule.outputAmount() + "</white> par transformation.</gray>");
        amount.put("es_ES", "<gray>Consume <white>" + rule.inputAmount() + "</white> y produce <white>"
                + rule.outputAmount() + "</white> por transformaci\u00f3n.</gray>");
        amount.put("ru_RU", "<gray>\u0417\u0430 \u043e\u0434\u043d\u0443 \u043e\u0431\u0440\u0430\u0431\u043e\u0442\u043a\u0443 \u0440\u0430\u0441\u0445\u043e\u0434\u0443\u0435\u0442\u0441\u044f <white>"
                + rule.inputAmount() + "</white>, \u0441\u043e\u0437\u0434\u0430\u0451\u0442\u0441\u044f <white>"
                + rule.outputAmount() + "</white>.</gray>");
        // The lines list holds the instruction first, then the amounts.
        return construct(
                "ApiNote",
                new Class<?>[] {apiClass("LocalizedText"), List.class},
                localizedText(name),
                List.of(localizedText(lore), localizedText(amount))
        );
    }

    private Object apiItem(
            String id,
            Map<String, String> name,
            List<Object> lore,
            int amount
    ) throws ReflectiveOperationException {
        // A null name map stays null rather than becoming an empty LocalizedText; only the station
        // passes a name.
        Object localizedName = name == null ? null : localizedText(name);
        return construct(
                "ApiItem",
                new Class<?>[] {String.class, apiClass("LocalizedText"), List.class, int.class},
                id,
                localizedName,
                lore,
                amount
        );
    }

    private Object localizedText(Map<String, String> values) throws ReflectiveOperationException {
        return construct("LocalizedText", new Class<?>[] {Map.class}, values);
    }

    private Object construct(
            String simpleName,
            Class<?>[] parameterTypes,
            Object... arguments
    ) throws ReflectiveOperationException {
        // Both the class and the public constructor are looked up again on every call; no
        // constructor is cached.
        return apiClass(simpleName).getConstructor(parameterTypes).newInstance(arguments);
    }

    /**
     * Throws IllegalStateException when the API class is not loaded, which publish's
     * RuntimeException catch logs as a warning. Sibling types are resolved by simple name within
     * the API package, using the same class loader.
     */
    private Class<?> apiClass(String simpleName) throws ClassNotFoundException {
        if (apiClass == null) {
            throw new IllegalStateException("CER API class is not loaded");
        }
        return Class.forName("dev.che1s.craftenginerecipe.api." + simpleName, false, apiClass.getClassLoader());
    }

    /**
     * Returns the first public method, inherited ones included, with that name and parameter
     * count; getMethods returns methods in no fixed order, so overloads of equal arity are not
     * told apart.
     */
    private Method findMethod(Class<?> type, String name, int parameterCount) throws NoSuchMethodException {
        for (Method method : type.getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == parameterCount) {
                return method;
            }
        }
        throw new NoSuchMethodException(type.getName() + "#" + name + "/" + parameterCount);
    }

    /**
     * Builds the recipe id from the source material's key alone, for example a key of
     * minecraft:oak_log gives "transform/minecraft/oak_log".
     */
    static String recipeId(Material material) {
        return "transform/" + material.getKey().getNamespace() + "/" + material.getKey().getKey();
    }

    /**
     * Maps locale codes to texts in a LinkedHashMap, so en_US always comes first and insertion
     * order is kept.
     */
    private static Map<String, String> localized(
            String english,
            String simplifiedChinese,
            String japanese,
            String korean,
            String traditionalChinese,
            String german,
            String french,
            String spanish,
            String russian
    ) {
        Map<String, String> values = new LinkedHashMap<>();
        values.put("en_US", english);
        values.put("zh_CN", simplifiedChinese);
        values.put("ja_JP", japanese);
        values.put("ko_KR", korean);
        values.put("zh_TW", traditionalChinese);
        values.put("de_DE", german);
        values.put("fr_FR", french);
        values.put("es_ES", spanish);
        values.put("ru_RU", russian);
        return values;
    }
}
