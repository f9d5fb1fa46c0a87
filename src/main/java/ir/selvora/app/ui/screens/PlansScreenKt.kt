package ir.selvora.app.ui.screens

import androidx.compose.runtime.MutableState
import ir.selvora.app.data.model.PlanDto
import ir.selvora.app.ui.viewmodel.DashboardUiState

private fun readCouponCode(state: MutableState<String>): String = state.value

private fun writeCouponCode(state: MutableState<String>, value: String) {
    state.value = value
}

private fun readReceiptInfo(state: MutableState<String>): String = state.value

private fun writeReceiptInfo(state: MutableState<String>, value: String) {
    state.value = value
}

private fun readLocalError(state: MutableState<String?>): String? = state.value

private fun writeLocalError(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun readSelectedGateway(state: MutableState<String>): String = state.value

private fun writeSelectedGateway(state: MutableState<String>, value: String) {
    state.value = value
}

private fun onCheckCouponClick(
    plan: PlanDto,
    couponCode: MutableState<String>,
    onCheckCoupon: (String?, String?) -> Unit
) {
    // The typed code is passed untrimmed here, unlike on submit.
    onCheckCoupon(readCouponCode(couponCode), plan.id)
}

private fun onSubmitClick(
    plan: PlanDto,
    uiState: DashboardUiState,
    couponCode: MutableState<String>,
    payableAmount: Int,
    selectedGateway: MutableState<String>,
    receiptInfo: MutableState<String>,
    localError: MutableState<String?>,
    onSubmitPurchase: (String, String?, String, String?) -> Unit
) {
    val method = readSelectedGateway(selectedGateway)
    // Trimming makes padding not count, so " 12 " has length 2 and fails the 4-character rule.
    val receiptText = readReceiptInfo(receiptInfo).trim()
    // A paid card-to-card transfer needs a tracking number or the card's last 4 digits
    if (method == "card_to_card" && payableAmount > 0 && receiptText.length < 4) {
        // The error is set and nothing is submitted. A zero payable amount never reaches here, so
        // free plans skip the receipt check.
        writeLocalError(localError, "لطفاً شماره پیگیری یا ۴ رقم آخر کارت واریزی را وارد کنید (حداقل ۴ کاراکتر)")
        return
    }
    // An already applied coupon wins over whatever is typed. A blank typed code and a blank
    // receipt are sent as null rather than as empty strings.
    onSubmitPurchase(
        plan.id,
        uiState.appliedCoupon?.code ?: readCouponCode(couponCode).trim().ifBlank { null },
        method,
        receiptText.ifBlank { null }
    )
}
