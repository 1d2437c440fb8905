// Stand-in for the Tencent X5 (TBS) SDK's JsPromptResult: completes android.webkit's JsPromptResult.
package com.tencent.smtt.export.external.interfaces;

public class JsPromptResult extends JsResult {
    public JsPromptResult(android.webkit.JsPromptResult sys) {
        super(sys);
    }

    public void confirm(String result) {
        ((android.webkit.JsPromptResult) sys).confirm(result);
    }
}
