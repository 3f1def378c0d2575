var SEARCH_INDEX = {"cats":[{"id":"foreign","name":"أفلام أجنبية","type":"movies","is_series":false,"icon":"🎬","folder":"أفلام أجنبية","files":[{"label":"أفلام أجنبية","fname":"list.html"}],"total":4},{"id":"series","name":"مسلسلات","type":"series","is_series":true,"icon":"📺","folder":"مسلسلات","files":[{"label":"الصفحة 1","fname":"p1.html"},{"label":"الصفحة 2","fname":"p2.html"}],"total":4},{"id":"arabic","name":"أفلام عربية","type":"movies","is_series":false,"icon":"🎞️","folder":"أفلام عربية","files":[{"label":"أفلام عربية","fname":"قائمة.html"}],"total":2}],
"items":[
["foreign","f1","The Silent Harbor (2019)",1450,0,1,[]],
["foreign","f2","K.I.N.G الجزء الثاني [HD]",2100,0,1,[]],
["foreign","f3","Desert Falcon",880,0,1,[]],
["foreign","f4","Moonlight Express",720,0,1,[]],
["series","s1","Ocean Station",5200,0,10,[1,2]],
["series","s2","بيت الياسمين",3100,0,30,[1]],
["series","s3","Night Riders [HD]",2600,1,8,[1]],
["series","s4","حكايات المدينة",950,1,15,[]],
["arabic","a1","فجر الصحراء (2021)",1100,0,1,[]],
["arabic","a2","ضحكة العيد",650,0,1,[]]
]};
