package com.veltera.overgrownvegetation.organ;

/**
 * 器官の種類。
 */
public enum OrganKind
{
    PHASE("phase", "フェーズを進める器官"),
    TOWER("tower", "胞子の塔"),
    SAC("sac", "蓄えの嚢"),
    NURSERY("nursery", "苗床の群体"),
    LEY("ley", "地脈を吸う根"),
    /**
     * The climax chunks' spore gland (OrganPlacer / OrganShape). It is no takeover organ: its
     * planner weight is 0, no takeover face fits it and it has no OrganShapes model.
     */
    SPORE_GLAND("spore_gland", "胞子腺");

    public final String id;
    public final String label;

    OrganKind(String id, String label)
    {
        this.id = id;
        this.label = label;
    }

    /**
     * Matching is exact and case-sensitive, and an unknown id returns null rather than throwing.
     */
    /** The saved name ({@link #id}), as OrganData writes it. */
    public String getSerializedName()
    {
        return this.id;
    }

    /** {@link #byId} under the name OrganData reads it by. */
    public static OrganKind byName(String name)
    {
        return byId(name);
    }

    public static OrganKind byId(String id)
    {
        for (OrganKind kind : values())
        {
            if (kind.id.equals(id))
            {
                return kind;
            }
        }
        return null;
    }
}
