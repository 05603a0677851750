/*
 * Subclasses fastjson's TypeReference so that SongUrlTask can parse its reply as
 * DataResponse<String>.
 */
package com.elvator.music;

import com.alibaba.fastjson.TypeReference;
import com.elvator.game.DTO.DataResponse;

class SongUrlTypeReference extends TypeReference<DataResponse<String>> {

    final SongUrlTask songUrlTask;

    SongUrlTypeReference(SongUrlTask task) {
        songUrlTask = task;
    }

}
