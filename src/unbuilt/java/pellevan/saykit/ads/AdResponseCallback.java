/*
 * Bridges Amazon's callback-based ad request into a coroutine. Either outcome resumes the one
 * waiting continuation.
 */
package pellevan.saykit.ads;

import com.amazon.device.ads.AdError;
import com.amazon.device.ads.DTBAdCallback;
import com.amazon.device.ads.DTBAdResponse;

import kotlinx.coroutines.CancellableContinuation;
import kotlinx.coroutines.CancellableContinuationImpl;

public final class AdResponseCallback implements DTBAdCallback {
    public final CancellableContinuation continuation;

    public AdResponseCallback(CancellableContinuationImpl cancellableContinuation) {
        
        this.continuation = cancellableContinuation;
    }

    @Override
    public void onFailure(AdError error) {
        // The waiting code receives an AdErrorHolder here or a DtbResponseHolder on success, and
        // must tell the two apart.
        ContinuationResumer.resume(continuation, new AdErrorHolder(error));
    }

    @Override
    public void onSuccess(DTBAdResponse response) {
        ContinuationResumer.resume(continuation, new DtbResponseHolder(response));
    }
}
