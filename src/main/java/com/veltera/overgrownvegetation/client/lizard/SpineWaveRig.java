package com.veltera.overgrownvegetation.client.lizard;

import com.veltera.overgrownvegetation.entity.lizard.LizardRunner;
import com.veltera.overgrownvegetation.entity.lizard.SpineWave;

import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.GeoModel;

/**
 * 도마뱀의 척추 파도({@link SpineWave}) 각도를 가슴·골반·꼬리·목·머리 본에 더한다.
 */
public final class SpineWaveRig {

    /** 가슴(몸통) 본. */
    private final String chest;
    /** 골반 본 — 없으면 null. */
    private final String pelvis;
    private final String neck1;
    private final String neck2;
    private final String neck3;
    private final String skull;
    /** 뿌리→끝 순. */
    private final String[] tails;

    public SpineWaveRig(String chest, String pelvis, String neck1, String neck2,
                        String neck3, String skull, String[] tails) {
        this.chest = chest;
        this.pelvis = pelvis;
        this.neck1 = neck1;
        this.neck2 = neck2;
        this.neck3 = neck3;
        this.skull = skull;
        this.tails = tails;
    }

    /**
     * Wave channels are 0 chest, 1 pelvis, 2 neck yaw, 3 head pitch, 4 head yaw, and 5–9 tail
     * links.
     */
    public void apply(GeoModel<?> model, LizardRunner runner, float pt) {
        SpineWave spine = runner.spine();
        // float 정밀도의 도→라디안 계수
        final double RAD = (float) (Math.PI / 180.0);
        double chestLag = spine.get(0, pt) * RAD; // 척추/가슴
        double pelvisLag = -spine.get(1, pt) * RAD; // 골반
        addY(model, this.chest, chestLag);
        double cursor = chestLag;
        if (this.pelvis != null) {
            // The pelvis inherits the chest rotation, so only the difference is added. Chest 10°
            // with pelvis -4° gives the pelvis bone -14°.
            addY(model, this.pelvis, pelvisLag - chestLag);
            cursor = pelvisLag;
        }
        // The cursor starts at the pelvis angle, or at the chest when there is no pelvis. Each
        // tail link then subtracts the angle its parent already holds.
        for (int i = 0; i < this.tails.length && i < 5; i++) { // 꼬리 링크는 5~9번, 최대 다섯 개
            double tailLag = -spine.get(5 + i, pt) * RAD;
            addY(model, this.tails[i], tailLag - cursor); // 부모가 이미 돈 만큼을 뺀 잔차만 더한다
            cursor = tailLag;
        }
        addY(model, this.neck1, spine.get(2, pt) * RAD);
        double pitch = spine.get(3, pt) * RAD;
        double yaw = spine.get(4, pt) * RAD;
        // Pitch shares 0.7 + 0.3 - 0.3 - 0.4 = 0.3 net. Yaw shares 0 + 0.3 + 0.3 + 0.4 = 1.0, so
        // the full yaw reaches the head.
        if (pitch != 0.0 || yaw != 0.0) {
            // 목 본들과 머리에 나눠 싣는다 — 뒤쪽 본은 피치를 반대로 받아 머리를 되세운다.
            add(model, this.neck1, pitch * 0.7, 0.0);
            add(model, this.neck2, pitch * 0.3, yaw * 0.3);
            add(model, this.neck3, -pitch * 0.3, yaw * 0.3);
            add(model, this.skull, -pitch * 0.4, yaw * 0.4);
        }
    }

    private static void addY(GeoModel<?> model, String name, double rot) {
        add(model, name, 0.0, rot);
    }

    /** 본의 현재 X·Y 회전에 더한다 — 본이 없거나 더할 값이 없으면 건너뛴다. */
    private static void add(GeoModel<?> model, String name, double rotX, double rotY) {
        // A null name marks an optional bone such as a missing pelvis. Zero rotations need no bone
        // lookup.
        if (name == null || (rotX == 0.0 && rotY == 0.0)) return;
        GeoBone bone = (GeoBone) model.getAnimationProcessor().getBone(name);
        if (bone == null) return; // 모델에 없는 본은 건너뛴다
        bone.setRotX(bone.getRotX() + (float) rotX);
        bone.setRotY(bone.getRotY() + (float) rotY);
        bone.resetStateChanges();
    }
}
