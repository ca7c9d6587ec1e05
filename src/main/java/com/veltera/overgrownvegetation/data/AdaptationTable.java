/*
 * Builds the adaptation settings in the constructor, from parsed JSON or from built-in defaults
 * when the JSON is null. Scalars are defaulted and floored at 0. Rule entries are first cleaned
 * into Rule records of strings, then each Rule is resolved into a Compiled record of
 * ResourceLocations, resource keys and tag keys, keeping the same order. Every list a table holds
 * is an immutable copy, and the getters return those lists as stored.
 */
package com.veltera.overgrownvegetation.data;

import com.veltera.overgrownvegetation.OvergrownVegetation;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.item.Item;

/**
 * adaptation.json の読み込み結果。耐性の積み上げ量・上限・忘却閾値、無視するダメージ種別と、
 * 攻撃手段の分類ルールを持つ。
 */
public final class AdaptationTable {

    /**
     * Every field is optional, and a null field falls back to the built-in default. A present but
     * empty list replaces the default rather than merging with it.
     */
    public static final class Json {
        @Nullable
        public Double perKill;
        @Nullable
        public Double cap;
        @Nullable
        public Double forgetBelow;
        @Nullable
        public List<String> ignoredDamageTypes;
        @Nullable
        public List<RuleJson> classes;
    }

    public static final class RuleJson {
        @Nullable
        public String key;
        @Nullable
        public List<String> namespaces;
        @Nullable
        public List<String> items;
        @Nullable
        public List<String> itemTags;
        @Nullable
        public List<String> entities;
        @Nullable
        public List<String> damageTypes;
        @Nullable
        public List<String> damageTypeTags;
    }

    /**
     * Rule keeps the cleaned strings, with blank entries dropped and a leading # removed. Compiled
     * is the same rule with those strings resolved to typed ids, and rules and compiled line up
     * index by index.
     */
    public record Rule(String key,
                       List<String> namespaces,
                       List<String> items,
                       List<String> itemTags,
                       List<String> entities,
                       List<String> damageTypes,
                       List<String> damageTypeTags) {
    }

    public record Compiled(String key,
                           List<String> namespaces,
                           List<ResourceLocation> items,
                           List<TagKey<Item>> itemTags,
                           List<ResourceLocation> entities,
                           List<ResourceKey<DamageType>> damageTypes,
                           List<TagKey<DamageType>> damageTypeTags) {
    }

    private final double perKill;
    private final double cap;
    private final double forgetBelow;
    private final List<ResourceKey<DamageType>> ignoredDamageTypes;
    private final List<Rule> rules;
    private final List<Compiled> compiled;

    /**
     * Defaults when absent are perKill 0.02, cap 0.3 and forgetBelow 0.001. Negative values become
     * 0, so cap -0.5 gives 0.
     */
    private AdaptationTable(@Nullable Json json) {
        Json j = json != null ? json : new Json();
        this.perKill = j.perKill != null ? Math.max(0D, j.perKill) : 0.02D;
        this.cap = j.cap != null ? Math.max(0D, j.cap) : 0.3D;
        this.forgetBelow = j.forgetBelow != null ? Math.max(0D, j.forgetBelow) : 0.001D;

        // With no ignoredDamageTypes in the JSON, the two listed types are ignored; an explicit
        // empty list ignores none.
        List<String> ignored = j.ignoredDamageTypes != null
                ? j.ignoredDamageTypes
                : List.of("minecraft:generic_kill", "minecraft:out_of_world");
        this.ignoredDamageTypes = damageTypeKeys(ignored);

        List<Rule> rules = new ArrayList<>();
        // A null classes list uses defaultRules. Rules that are null or have a null or blank key
        // are dropped.
        for (RuleJson rule : j.classes != null ? j.classes : defaultRules()) {
            if (rule == null || rule.key == null || rule.key.isBlank()) {
                continue;
            }
            rules.add(new Rule(rule.key,
                    copy(rule.namespaces),
                    copy(rule.items),
                    copy(rule.itemTags),
                    copy(rule.entities),
                    copy(rule.damageTypes),
                    copy(rule.damageTypeTags)));
        }
        this.rules = List.copyOf(rules);

        List<Compiled> compiledRules = new ArrayList<>();
        for (Rule rule : this.rules) {
            // Tag strings become TagKeys on Registries.f_256913_ and Registries.f_268580_; ids has
            // already dropped invalid ids.
            List<TagKey<Item>> itemTags = new ArrayList<>();
            for (ResourceLocation id : ids(rule.itemTags())) {
                itemTags.add(TagKey.m_203882_(Registries.f_256913_, id));
            }
            List<TagKey<DamageType>> damageTags = new ArrayList<>();
            for (ResourceLocation id : ids(rule.damageTypeTags())) {
                damageTags.add(TagKey.m_203882_(Registries.f_268580_, id));
            }
            compiledRules.add(new Compiled(rule.key(),
                    rule.namespaces(),
                    ids(rule.items()),
                    List.copyOf(itemTags),
                    ids(rule.entities()),
                    damageTypeKeys(rule.damageTypes()),
                    List.copyOf(damageTags)));
        }
        this.compiled = List.copyOf(compiledRules);
    }

    /** 組み込みの既定の分類表。 */
    private static List<RuleJson> defaultRules() {
        return List.of(
                rule("gun", j -> j.namespaces = List.of("tacz")),
                rule("explosion", j -> j.damageTypeTags = List.of("minecraft:is_explosion")),
                rule("fire", j -> j.damageTypeTags = List.of("minecraft:is_fire")),
                rule("magic", j -> j.damageTypes = List.of("minecraft:magic", "minecraft:indirect_magic")),
                rule("thorns", j -> j.damageTypes = List.of("minecraft:thorns")),
                rule("sword", j -> j.itemTags = List.of("minecraft:swords")),
                rule("axe", j -> j.itemTags = List.of("minecraft:axes")),
                rule("mace", j -> j.itemTags = List.of("minecraft:enchantable/mace", "c:tools/mace")),
                rule("trident", j -> j.itemTags = List.of("minecraft:enchantable/trident")),
                rule("spear", j -> j.itemTags = List.of("c:tools/spear")),
                rule("bow", j -> j.itemTags = List.of("minecraft:enchantable/bow",
                        "minecraft:enchantable/crossbow", "c:tools/bow", "c:tools/crossbow")),
                rule("tool", j -> j.itemTags = List.of("minecraft:pickaxes",
                        "minecraft:shovels", "minecraft:hoes")));
    }

    private static RuleJson rule(String key, Consumer<RuleJson> fill) {
        RuleJson rule = new RuleJson();
        rule.key = key;
        fill.accept(rule);
        return rule;
    }

    /**
     * Shared cleaning step. A null list gives an empty list, null or blank entries are dropped,
     * and one leading # is stripped, so "#minecraft:swords" and "minecraft:swords" end up the
     * same.
     */
    private static List<String> copy(@Nullable List<String> values) {
        if (values == null) {
            return List.of();
        }
        List<String> out = new ArrayList<>();
        for (String value : values) {
            if (value == null || value.isBlank()) {
                continue;
            }
            out.add(value.startsWith("#") ? value.substring(1) : value);
        }
        return List.copyOf(out);
    }

    private static List<ResourceLocation> ids(List<String> values) {
        List<ResourceLocation> out = new ArrayList<>();
        for (String value : copy(values)) {
            // When parsing yields null, the value is logged as a warning and skipped, so one bad
            // entry does not discard the rest of the rule.
            ResourceLocation id = ResourceLocation.m_135820_(value);
            if (id == null) {
                OvergrownVegetation.LOGGER.warn(
                        "adaptation.json: id として読めません: {}", value);
                continue;
            }
            out.add(id);
        }
        return List.copyOf(out);
    }

    /**
     * Builds damage-type resource keys through ids, so the same cleaning and skipping of invalid
     * ids apply.
     */
    private static List<ResourceKey<DamageType>> damageTypeKeys(List<String> values) {
        List<ResourceKey<DamageType>> out = new ArrayList<>();
        for (ResourceLocation id : ids(values)) {
            out.add(ResourceKey.m_135785_(Registries.f_268580_, id));
        }
        return List.copyOf(out);
    }

    public double perKill() {
        return perKill;
    }

    public double cap() {
        return cap;
    }

    public double forgetBelow() {
        return forgetBelow;
    }

    public List<ResourceKey<DamageType>> ignoredDamageTypes() {
        return ignoredDamageTypes;
    }

    public List<Rule> rules() {
        return rules;
    }

    public List<Compiled> compiled() {
        return compiled;
    }

    /**
     * Unlike ActionTable.fromJson, null is not mapped to DEFAULT; a new default table is built
     * each time.
     */
    public static AdaptationTable fromJson(@Nullable Json json) {
        return new AdaptationTable(json);
    }

    /**
     * Built at class initialisation from the same defaults that fromJson(null) produces.
     */
    public static final AdaptationTable DEFAULT = new AdaptationTable(null);
}
