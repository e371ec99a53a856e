package com.talvavel.breakmonster

/// The commerce popups the app can show.
enum class TeraCommercePopup {
    /// Trial notice.
    TRIAL,

    /// Plan chooser.
    PLANS,

    /// Confirmation for one chosen plan.
    CONFIRM_PLAN,

    /// Purchase status card.
    STATUS,

    /// Activation-code entry.
    ACTIVATION,

    /// Lifetime purchase confirmation.
    LIFETIME,

    /// Billing/account feedback message.
    MESSAGE,
}
