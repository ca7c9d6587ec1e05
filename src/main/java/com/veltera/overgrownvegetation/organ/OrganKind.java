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
    LEY("ley", "地脈を吸う根");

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
