package tv.seldevo.nativeplayer.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import tv.seldevo.nativeplayer.model.EpgProgram
import tv.seldevo.nativeplayer.model.MediaEntry
import tv.seldevo.nativeplayer.ui.theme.LuxGold
import tv.seldevo.nativeplayer.ui.theme.LuxLine
import tv.seldevo.nativeplayer.ui.theme.LuxMuted
import tv.seldevo.nativeplayer.ui.theme.LuxText

// Bottom control deck: current channel and programme, a hint line, and a row of actions and recent channels.
// The first action gets focus shortly after the deck appears.
@Composable
private fun BoxScope.ControlDeckPanel(item:MediaEntry?,program:EpgProgram?,recentChannels:List<MediaEntry>,isFavorite:Boolean,onGuide:()->Unit,onHistory:()->Unit,onFavorite:()->Unit,onSearch:()->Unit,onReport:()->Unit,onSettings:()->Unit,onTune:(MediaEntry)->Unit,onClose:()->Unit){
    // remember keeps the same requester across recompositions, so the delayed request targets the
    // one attached to GUIDE.
    val first=remember{FocusRequester()}
    // The 40 ms delay gives the GUIDE pill a chance to attach its requester first. requestFocus
    // throws if the requester is not yet attached, and runCatching keeps that from crashing the
    // deck. The effect runs once each time the deck enters composition.
    LaunchedEffect(Unit){delay(40);runCatching{first.requestFocus()}}
    Column(
        Modifier.align(Alignment.BottomCenter).fillMaxWidth().background(Color(0xEE0A0F14)).border(1.dp,LuxLine).padding(horizontal=18.dp,vertical=14.dp),
        verticalArrangement=Arrangement.spacedBy(10.dp)
    ){
        Row(Modifier.fillMaxWidth(),verticalAlignment=Alignment.Bottom,horizontalArrangement=Arrangement.SpaceBetween){
            Column(Modifier.weight(1f),verticalArrangement=Arrangement.Top){
                Text(item?.name?:"LIVE TV",color=LuxMuted,fontSize=10.sp,fontWeight=FontWeight.Bold)
                Text(program?.title?:"No program information",color=LuxText,fontSize=20.sp,fontWeight=FontWeight.SemiBold,maxLines=1,overflow=TextOverflow.Ellipsis)
                if(program!=null)Text("${time(program.startEpoch)} – ${time(program.endEpoch)}",color=LuxMuted,fontSize=10.sp)
            }
            Text("LONG OK • CONTROLS",color=LuxGold,fontSize=9.sp,fontWeight=FontWeight.Bold)
        }
        LazyRow(horizontalArrangement=Arrangement.spacedBy(9.dp)){
            item{Pill("GUIDE",onGuide,focusRequester=first)}
            item{Pill("HISTORY",onHistory)}
            item{Pill(if(isFavorite)"REMOVE ♥" else "FAVORITE",onFavorite)}
            item{Pill("SEARCH",onSearch)}
            item{Pill("REPORT",onReport)}
            item{Pill("SETTINGS",onSettings)}
            // Keys must be unique within the row, so two recent entries with the same id would
            // fail. Names are cut to 16 characters to keep the pills short.
            if(recentChannels.isNotEmpty())items(recentChannels,key={it.id}){recent->Pill(recent.name.take(16),{onTune(recent)})}
            // CLOSE comes after any recent channels, so it is always the last pill.
            item{Pill("CLOSE",onClose)}
        }
    }
}
