package com.evvara.terramedicum.Intro
