/*
 * Subclasses fastjson's TypeReference so that SongListTask can parse its reply as
 * QueryResponse<BaseItem>.
 */
package com.elvator.music;

import com.alibaba.fastjson.TypeReference;
import com.elvator.music.entity.BaseItem;
import com.elvator.music.post.QueryResponse;

class SongListTypeReference extends TypeReference<QueryResponse<BaseItem>> {

    final SongListTask songListTask;

    SongListTypeReference(SongListTask task) {
        songListTask = task;
    }
}
