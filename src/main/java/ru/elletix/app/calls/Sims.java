/*
 * Builds a list of the device's call-capable SIM accounts and decides which one an outgoing call
 * should use. list() walks TelecomManager's phone accounts and matches each one to an active
 * subscription through subOf() to get the slot, carrier and number. It also gives each SIM a
 * stable id. save() and saved() keep the user's choice in Store under one key, and selected()
 * resolves that choice against a fresh list, falling back to the default SIM and then the first
 * one. apply() puts the chosen handle into a call intent, and json() packs the same list and
 * choice for the page bridge.
 */
package ru.elletix.app.calls;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Реестр SIM‑карт устройства для маршрутизации исходящих звонков.
 *
 *   • аккаунты звонков берутся из {@link TelecomManager#getCallCapablePhoneAccounts()};
 *   • слот и оператор — из подписки {@link SubscriptionManager#getActiveSubscriptionInfoList()},
 *     иначе из метки PhoneAccount;
 *   • в исходящий звонок подкладывается extra EXTRA_PHONE_ACCOUNT_HANDLE выбранной карты.
 */
final class Sims {
    private Sims() {}

    /** Режим «спрашивать каждый раз». */
    static final String ASK = "ask";

    /** Описание SIM для UI/диалога: стабильный id (ключ в prefs), плюс отображение. */
    static final class Sim {
        /**
         * Derived from the slot number rather than from the account handle, so a saved choice
         * keeps pointing at the same slot. A suffix is added only when two accounts resolve to the
         * same slot.
         */
        String id;          // ключ для сохранения («simN» или «simN-i»)
        PhoneAccountHandle handle;
        int slot;           // 1..N
        String carrier;     // оператор (как пришло с девайса)
        String last2;       // последние 2 цифры номера или null
        boolean isDefault;  // основная по ОС (getDefaultOutgoingPhoneAccount)
    }

    /** Список SIM устройства. Без READ_PHONE_STATE вернёт пустой список. */
    static List<Sim> list(Context ctx) {
        List<Sim> out = new ArrayList<>();
        // Returns before any telephony service is touched. In that case save() can accept only
        // ASK, and json() reports needPerm.
        if (!Calls.hasPerm(ctx, Manifest.permission.READ_PHONE_STATE)) return out;
        try {
            TelecomManager tcm = (TelecomManager) ctx.getSystemService(Context.TELECOM_SERVICE);
            if (tcm == null) return out;
            List<PhoneAccountHandle> handles = tcm.getCallCapablePhoneAccounts();
            if (handles == null || handles.isEmpty()) return out;
            PhoneAccountHandle def = null;
            // If the default cannot be read, every isDefault stays false.
            try { def = tcm.getDefaultOutgoingPhoneAccount(PhoneAccount.SCHEME_TEL); } catch (Exception ignore) {}

            List<SubscriptionInfo> subs = null; // активные подписки — для слота/оператора/номера
            try {
                SubscriptionManager sm = (SubscriptionManager) ctx.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
                if (sm != null) subs = sm.getActiveSubscriptionInfoList();
            } catch (Exception ignore) {}

            // May be null; subOf() then skips the API 30 lookup and matches by account id only.
            TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);

            int idx = 0;
            for (PhoneAccountHandle h : handles) {
                idx++;
                Sim s = new Sim();
                s.handle = h;
                SubscriptionInfo si = subOf(tm, subs, h);
                // getSimSlotIndex is zero-based, so index 0 becomes slot 1. Without a matching
                // subscription, or with a negative index, the 1-based position in the handle list
                // is used; for example, an unmatched second handle gets slot 2.
                s.slot = (si != null && si.getSimSlotIndex() >= 0) ? si.getSimSlotIndex() + 1 : idx;
                // Оператор: carrierName подписки, иначе — метка PhoneAccount.
                CharSequence carrier = si != null ? si.getCarrierName() : null;
                if (carrier == null || carrier.length() == 0) {
                    PhoneAccount pa = tcm.getPhoneAccount(h);
                    carrier = pa != null ? pa.getLabel() : null;
                }
                s.carrier = carrier != null ? carrier.toString().trim() : "";
                // Caps the name at 40 characters for display.
                if (s.carrier.length() > 40) s.carrier = s.carrier.substring(0, 40);

                String digits = null;
                try { if (si != null) digits = si.getNumber(); } catch (Exception ignore) {}
                String d = digits == null ? "" : digits.replaceAll("\\D", "");
                // Keeps only the digits and needs at least four before exposing the last two: "+7
                // 912 345-67-89" gives 79123456789 and last2 "89", while "123" gives null.
                s.last2 = d.length() >= 4 ? d.substring(d.length() - 2) : null;
                s.isDefault = def != null && def.equals(h);
                // If an earlier account already took this slot id, the new one gets a position
                // suffix. For example, two handles that both resolve to slot 1, at positions 1 and
                // 2, become "sim1" and "sim1-2".
                s.id = "sim" + s.slot;
                // подстраховка уникальности
                for (Sim e : out) if (e.id.equals(s.id)) s.id = "sim" + s.slot + "-" + idx;
                out.add(s);
            }
        } catch (Exception ignore) {
        }
        // A failure midway returns the SIMs collected so far instead of throwing.
        return out;
    }

    /**
     * Находит SubscriptionInfo, соответствующий PhoneAccountHandle. На API 30+ — через
     * {@link TelephonyManager#getSubscriptionId(PhoneAccountHandle)}; иначе сопоставляем
     * по subId или ICCID в id подключения.
     */
    private static SubscriptionInfo subOf(TelephonyManager tm, List<SubscriptionInfo> subs, PhoneAccountHandle h) {
        // With no subscriptions there is nothing to match, so list() falls back to the list
        // position and the account label.
        if (subs == null || subs.isEmpty()) return null;
        int want = -1;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && tm != null) {
            // want stays -1 below API 30, with a null tm, or when the call fails, which switches
            // off the first check in the loop.
            try { want = tm.getSubscriptionId(h); } catch (Exception ignore) {}
        }
        String accountId = h.getId();   // может совпадать с ICCID или его частью
        // Subscriptions are tried in list order, and the first that passes any check wins. The
        // checks are, in order: the subscription id from the API; the account id equal to the
        // subscription id as text; and the ICCID equal to the account id, or either one a prefix
        // of the other.
        for (SubscriptionInfo si : subs) {
            if (want >= 0 && si.getSubscriptionId() == want) return si;
            if (accountId == null) continue;
            if (accountId.equals(String.valueOf(si.getSubscriptionId()))) return si;
            try {
                String iccid = si.getIccId();
                if (iccid != null && !iccid.isEmpty() && (accountId.equals(iccid) || accountId.startsWith(iccid) || iccid.startsWith(accountId))) return si;
            } catch (Exception ignore) {}
        }
        return null;
    }

    /** Сохранённый выбор: id SIM или {@link #ASK} (режим «спрашивать»), пусто = не выбран. */
    static String saved(Context ctx) { return Store.str(ctx, KEY, ""); }
    /** Сохранить выбор пользователя (id из {@link #list} или {@link #ASK}). */
    static boolean save(Context ctx, String id) {
        if (id == null) return false;
        if (ASK.equals(id)) { Store.putStr(ctx, KEY, ASK); return true; }
        // Checks the id against a freshly built list. An id from a removed card is rejected and
        // nothing is written, and so is any id when READ_PHONE_STATE is missing.
        for (Sim s : list(ctx)) if (s.id.equals(id)) { Store.putStr(ctx, KEY, id); return true; }
        return false;
    }
    private static final String KEY = "simForCalls";

    /**
     * Какую SIM применить к исходящему звонку. Возвращает id выбранной SIM, либо {@link #ASK}:
     *  • {@link #ASK}, если сохранён режим «спрашивать»;
     *  • сохранённый id, если такая SIM ещё есть; иначе
     *  • основная SIM устройства (default); иначе первая; без SIM — {@link #ASK}.
     */
    static String selected(Context ctx, List<Sim> all) {
        String saved = saved(ctx);
        if (ASK.equals(saved)) return ASK;
        // If the saved SIM is gone, or nothing was saved, the choice falls through to the default
        // SIM and then to the first entry.
        for (Sim s : all) if (s.id.equals(saved)) return s.id;
        // сохранённой нет → основная, иначе первая найденная доступная, иначе «спросить» (нет SIM).
        for (Sim s : all) if (s.isDefault) return s.id;
        // ASK here only means there is no SIM to pick.
        return all.isEmpty() ? ASK : all.get(0).id;
    }

    /** Подложить выбранную SIM в исходящий ACTION_CALL (extra PhoneAccountHandle). Безопасный no‑op, если не вышло. */
    static void apply(Context ctx, Intent call) {
        try {
            List<Sim> all = list(ctx);
            // With zero or one account no extra is set.
            if (all.size() < 2) return;          // одна SIM — ничего подкладывать не надо
            String sel = selected(ctx, all);
            if (ASK.equals(sel)) return;         // режим «спрашивать» — карту не подкладываем
            for (Sim s : all) {
                if (s.id.equals(sel)) {
                    call.putExtra(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, s.handle);
                    return;
                }
            }
        } catch (Exception ignore) { /* лучше позвонить без SIM, чем не позвонить вовсе */ }
    }

    /** JSON для page/JS‑моста: список карт, выбор и флаги готовности. */
    static JSONObject json(Context ctx) {
        JSONObject o = new JSONObject();
        try {
            List<Sim> all = list(ctx);
            JSONArray arr = new JSONArray();
            for (Sim s : all) {
                JSONObject e = new JSONObject();
                e.put("id", s.id); e.put("slot", s.slot); e.put("carrier", s.carrier);
                // A missing last2 is written as JSON null rather than left out, so every item
                // always has the key.
                e.put("last2", s.last2 != null ? s.last2 : JSONObject.NULL);
                e.put("isDefault", s.isDefault);
                arr.put(e);
            }
            o.put("count", all.size());
            o.put("items", arr);
            o.put("selected", selected(ctx, all));
            // needPerm — нет READ_PHONE_STATE ⇒ список карт пуст.
            o.put("needPerm", !Calls.hasPerm(ctx, Manifest.permission.READ_PHONE_STATE));
        } catch (Exception ignore) {}
        // If anything throws, the object is returned with whatever fields were already put.
        return o;
    }
}
