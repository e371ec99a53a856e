/*
 * Connects a WebView page's results dialog to native code. An injected observer script watches the
 * DOM and reports the buttons in the page's choice list as JSON through
 * window.BrakePlaylistResults.present. The bridge parses that JSON into TeraPlaylistChoice values.
 * Companion scripts click a chosen button by position or close the dialog. Parsed choices are
 * handed to onResults on the WebView's UI thread, and only while the loaded URL passes
 * TeraCloudProtocol.isWebsite.
 */
package com.talvavel.breakmonster

import android.net.Uri
import android.webkit.JavascriptInterface
import android.webkit.WebView
import org.json.JSONArray

/**
 * Prefers clicking the page's own close control. Without one, it calls close() on the choices
 * dialog when that exists, or else hides it.
 */
val TERA_CLOUD_CLOSE_RESULTS_JS = """
(function(){
 var close=document.getElementById('closeDialog');
 if(close){close.click();return;}
 var modal=document.getElementById('choices');
 if(modal){if(typeof modal.close==='function')modal.close();else modal.hidden=true;}
})();
""".trimIndent()

/**
 * Installs only once per page, guarded by a window flag. Mutations are coalesced into one inspect
 * per animation frame through the scheduled flag. inspect reports only while the dialog is open
 * and has buttons, and it caps rows at 100. It sends JSON only when it differs from the last
 * report, and clears last on close so that reopening the same list reports again. Errors are
 * swallowed.
 */
val TERA_CLOUD_RESULTS_OBSERVER_JS = """
(function(){
 if(window.__teraNativeChoicesInstalled)return;
 window.__teraNativeChoicesInstalled=true;
 var last='', scheduled=false;
 function inspect(){
   scheduled=false;
   try {
     var modal=document.getElementById('choices');
     var list=document.getElementById('choiceList');
     if(!modal||!list||!window.BrakePlaylistResults)return;
     var rows=list.querySelectorAll('button');
     var open=rows.length>0 && (modal.tagName==='DIALOG' ? modal.open===true :
       !modal.hasAttribute('hidden') && getComputedStyle(modal).display!=='none');
     if(!open){last='';return;}
     var results=[];
     for(var i=0;i<rows.length && i<100;i++){
       var b=rows[i], strong=b.querySelector('strong'), small=b.querySelector('small');
       results.push({title:(strong?strong.textContent:b.textContent||'').trim(),
                     detail:(small?small.textContent:'').trim()});
     }
     var json=JSON.stringify(results);
     if(json!==last){last=json;window.BrakePlaylistResults.present(json);}
   } catch(e){}
 }
 function schedule(){if(!scheduled){scheduled=true;requestAnimationFrame(inspect);}}
 new MutationObserver(schedule).observe(document.documentElement,
   {subtree:true,childList:true,attributes:true,characterData:true,
    attributeFilter:['open','hidden','class','style']});
 schedule();
})();
""".trimIndent()

fun teraCloudChooseResultJs(index: Int): String {
    // The index is interpolated straight into the script and matches the observer's 0..99 range.
    // The script clicks that button only if it exists and is enabled.
    require(index in 0 until 100)
    return """(function(){
      var list=document.getElementById('choiceList');
      var button=list&&list.querySelectorAll('button')[$index];
      if(button && !button.disabled)button.click();
    })();""".trimIndent()
}

class TeraPlaylistResultsBridge(
    private val webView: WebView,
    private val onResults: (List<TeraPlaylistChoice>) -> Unit
) {
    /**
     * Invoked from page JavaScript off the UI thread, which is why delivery below goes through
     * webView.post.
     */
    @JavascriptInterface
    fun present(json: String?) {
        // Null, blank or over-64 KiB payloads are dropped before parsing.
        if (json.isNullOrBlank() || json.length > 64 * 1024) return
        val choices = runCatching {
            val array = JSONArray(json)
            // An empty array or one with more than 100 entries yields no choices. Malformed JSON
            // throws, and getOrDefault turns that into an empty list.
            if (array.length() !in 1..100) {
                emptyList()
            } else {
                buildList {
                    for (index in 0 until array.length()) {
                        val entry = array.getJSONObject(index)
                        val title = entry.optString("title").trim().take(220)
                        // A blank title is skipped, but index stays the array position, so it
                        // still matches the button order used by teraCloudChooseResultJs. For
                        // example, [blank, "A"] gives one choice with index 1.
                        if (title.isBlank()) continue
                        val detail = entry.optString("detail").trim().take(220)
                        add(TeraPlaylistChoice(index, title, detail))
                    }
                }
            }
        }.getOrDefault(emptyList())
        if (choices.isEmpty()) return
        webView.post {
            // Re-checks the page at delivery time. A missing or unparsable URL, or one that
            // isWebsite rejects, discards the results.
            val loaded = runCatching { Uri.parse(webView.url) }.getOrNull()
            if (loaded == null || !TeraCloudProtocol.isWebsite(loaded)) return@post
            onResults(choices)
        }
    }
}
