/*
 * Holds the JavaScript injected into the page: a one-time observer, builders for scripts that open
 * or set a filter, and a search reset. A filter is addressed by one domIndex whose range picks the
 * control kind: below 32 a select element, 32–63 a named radio group, 64–95 a checkbox, 96–127 the
 * modes/genres/decades button groups, and 128–191 a picker opened by a trigger. The observer waits
 * 60 ms after DOM mutations or change/input events, then serializes status and filters and calls
 * sync only when the JSON differs from the last one sent. A 128+ filter must be opened before a
 * choice can be made in it.
 */
package com.talvavel.breakmonster

import org.json.JSONObject

/**
 * Installs an observer on the page that reports its filters and status to
 * TeraCloudState.sync whenever the serialized snapshot changes.
 */
internal val TERA_CLOUD_NATIVE_STATE_JS = """
(function(){
  if(window.__teraNativeStateInstalled)return;
  window.__teraNativeStateInstalled=true;
  window.__teraCloudButtonGroups=function(){return ['modes','genres','decades'].map(function(id){return document.getElementById(id);});};
  var previous='', scheduled=false;
  function inspect(){
    scheduled=false;
    if(!window.TeraCloudState)return;
    var text=function(id){var el=document.getElementById(id);return el?(el.textContent||'').trim():'';};
    var filters=[];
    window.__teraCloudButtonGroups().forEach(function(group,index){
      if(!group)return;
      var buttons=Array.from(group.querySelectorAll('button,[role="tab"],[role="button"],[data-filter-value]'))
        .filter(function(b){return !b.disabled && !b.closest('[hidden]') &&
          !/paste|search|submit|save|import|download|clear|cancel|close|copy/i.test((b.textContent||'').trim())}).slice(0,48);
      filters.push({index:96+index,title:['MUSIC TYPE','GENRE','DECADE'][index],
        selectedValue:buttons.map(function(b,i){return b.getAttribute('aria-pressed')==='true'?String(i):null;}).filter(function(v){return v!==null;}).join('|'),
        options:buttons.map(function(b,i){return {value:String(i),title:b.textContent.trim()};})});
    });
    var country=document.getElementById('country');
    if(country)filters.push({index:0,title:'COUNTRY / REGION',selectedValue:country.value,
      options:Array.from(country.options).map(function(o){return {value:o.value,title:o.textContent.trim()};})});
    var ready=document.getElementById('ready'),action=document.getElementById('actionButton');
    var busy=!!action&&action.disabled;
    var json=JSON.stringify({filters:filters,status:text('status'),readyTitle:text('folderTitle'),trackCount:text('trackCount'),
      busy:busy,canImport:!!ready&&!ready.hidden&&!busy});
    if(json!==previous){previous=json;window.TeraCloudState.sync(json);}
  }
  function schedule(){if(!scheduled){scheduled=true;setTimeout(inspect,60);}}
  new MutationObserver(schedule).observe(document.documentElement,{subtree:true,childList:true,attributes:true,characterData:true});
  document.addEventListener('change',schedule,true);document.addEventListener('input',schedule,true);schedule();
})();
""".trimIndent()

/**
 * Opens one web filter, collects its option list and reports it back through
 * TeraCloudState.expanded; each option's value is its position in that list.
 */
internal fun teraCloudOpenFilterJs(domIndex: Int): String {
    // Only picker indices are valid; for example, 130 addresses nodes[2] from
    // __teraCloudTriggerNodes.
    require(domIndex in 128 until 192)
    // Options are read 240 ms after the click so the list has time to render, and results arrive
    // later through expanded. Candidates come from the element named by aria-controls, or else the
    // whole document, with a fallback to buttons inside list containers. Hidden, disabled, blank,
    // over-90-character, paste-link and duplicate titles are skipped, and collection stops at 90.
    // The matching nodes are cached on window for the later choose script.
    return """
    (function(){
      var nodes=window.__teraCloudTriggerNodes?window.__teraCloudTriggerNodes():[];
      var trigger=nodes[$domIndex-128];
      if(!trigger)return 'NO_FILTER';
      if(!window.__teraCloudOpenChoiceNodes)window.__teraCloudOpenChoiceNodes={};
      trigger.click();
      window.setTimeout(function(){
        var chosen=[];
        var controlled=trigger.getAttribute('aria-controls');
        var owned=controlled?document.getElementById(controlled):null;
        var selectors='[role="option"],[role="menuitem"],.dropdown-item,li[role="option"],'+
          '[data-value],[data-option],.select-option,.menu-item';
        var candidates=Array.prototype.slice.call((owned||document).querySelectorAll(selectors));
        // CF sometimes uses plain buttons inside a freshly opened list.
        if(!candidates.length){
          candidates=Array.prototype.slice.call(document.querySelectorAll(
            '[role="listbox"] button,[role="menu"] button,.dropdown-menu button,.select-menu button,.options-list button'));
        }
        var seen={};
        candidates.forEach(function(el){
          if(chosen.length>=90 || el.disabled || el.closest('[hidden]'))return;
          var style=window.getComputedStyle?window.getComputedStyle(el):null;
          if(style && (style.display==='none'||style.visibility==='hidden'))return;
          var title=(el.getAttribute('aria-label')||el.textContent||'').trim().replace(/\s+/g,' ');
          if(!title || title.length>90 || /paste.?link|paste.?url/i.test(title) || seen[title])return;
          seen[title]=true;
          chosen.push({node:el,title:title});
        });
        window.__teraCloudOpenChoiceNodes[$domIndex]=chosen.map(function(o){return o.node;});
        if(window.TeraCloudState && window.TeraCloudState.expanded){
          window.TeraCloudState.expanded($domIndex,JSON.stringify(chosen.map(function(o,i){
            return {value:String(i),title:o.title};
          })));
        }
      },240);
      return 'FILTER_OPENED';
    })();
    """.trimIndent()
}

/**
 * Builds a script that applies selectedValue to the control at domIndex and returns 'FILTER_SET'
 * or 'NO_FILTER'. From 96 up the value is a list position, so "2" clicks the third button or
 * cached option. For checkboxes, "yes" means checked, and the box is clicked only when its state
 * differs. For radios and selects, the value must equal an existing value. Without a prior
 * teraCloudOpenFilterJs call, the picker cache is empty and the result is NO_FILTER.
 */
internal fun teraCloudChooseFilterJs(domIndex: Int, selectedValue: String): String {
    require(domIndex in 0 until 192)
    // quote produces a JSON string literal with quotes and escapes, so the value enters the script
    // as a JS string and cannot break its syntax.
    val quotedValue = JSONObject.quote(selectedValue)
    // Radio groups are numbered by the order in which names first appear, so 33 picks the second
    // distinct name. The select branch calls the prototype's native value setter instead of
    // assigning s.value, then fires bubbling input and change events so page listeners see the new
    // value.
    return """
    (function(){
      if($domIndex>=128){
        var nodes=(window.__teraCloudOpenChoiceNodes||{})[$domIndex]||[];
        var option=nodes[Number($quotedValue)];if(!option)return 'NO_FILTER';
        option.click();return 'FILTER_SET';
      }
      if($domIndex>=96){
        var containers=window.__teraCloudButtonGroups?window.__teraCloudButtonGroups():[];
        var group=containers[$domIndex-96];if(!group)return 'NO_FILTER';
        var buttons=Array.prototype.slice.call(group.querySelectorAll('button,[role="tab"],[role="button"],[data-filter-value]'))
          .filter(function(b){return !b.disabled && !b.closest('[hidden]') &&
            !/paste|search|submit|save|import|download|clear|cancel|close|copy/i.test((b.textContent||'').trim())}).slice(0,48);
        var selected=buttons[Number($quotedValue)];if(!selected)return 'NO_FILTER';
        selected.click();return 'FILTER_SET';
      }
      if($domIndex>=64){
        var checkbox=document.querySelectorAll('input[type="checkbox"]')[$domIndex-64];
        if(!checkbox)return 'NO_FILTER';
        var value=$quotedValue==='yes';if(checkbox.checked!==value)checkbox.click();return 'FILTER_SET';
      }
      if($domIndex>=32){
        var all=Array.prototype.slice.call(document.querySelectorAll('input[type="radio"]'));
        var groups={};all.forEach(function(r){if(r.name){(groups[r.name]||(groups[r.name]=[])).push(r);}});
        var name=Object.keys(groups)[$domIndex-32];
        var radio=(groups[name]||[]).find(function(r){return r.value===$quotedValue;});
        if(!radio)return 'NO_FILTER';
        radio.click();return 'FILTER_SET';
      }
      var s=document.querySelectorAll('select')[$domIndex];
      if(!s || !Array.from(s.options).some(function(o){return o.value===$quotedValue;}))return 'NO_FILTER';
      var setter=Object.getOwnPropertyDescriptor(HTMLSelectElement.prototype,'value').set;
      setter.call(s,$quotedValue);
      s.dispatchEvent(new Event('input',{bubbles:true}));
      s.dispatchEvent(new Event('change',{bubbles:true}));
      return 'FILTER_SET';
    })();
    """.trimIndent()
}

/**
 * Clicks the reset button when present; otherwise empties the first matching search field and
 * fires input. Returns 'CLEARED' even when no field is found.
 */
internal val TERA_CLOUD_CLEAR_SEARCH_JS = """
(function(){
  var clear=document.getElementById('resetSearchButton');
  if(clear){clear.click();return 'RESET';}
  var input=document.querySelector('#searchInput, #search-input, #searchQuery, #query, input[type="search"]');
  if(input){input.value='';input.dispatchEvent(new Event('input',{bubbles:true}));}
  return 'CLEARED';
})();
""".trimIndent()
